package app.jalmetra.html5.asar

import java.io.Closeable
import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** An Electron app's files, addressed by `/`-separated paths from the app's root. */
interface ElectronArchive : Closeable {
    fun exists(path: String): Boolean

    /** The file's bytes; null when it is missing or a folder. */
    fun read(path: String): ByteArray?

    /** The app's `package.json`; null when it is missing or not a JSON object. */
    fun packageJson(): JsonObject? =
        read("package.json")?.let { runCatching { Json.parseToJsonElement(it.toString(Charsets.UTF_8)).jsonObject }.getOrNull() }
}

/** An app whose files lie unpacked in [root] (`resources/app`). */
class UnpackedElectronArchive(private val root: File) : ElectronArchive {
    init {
        require(root.isDirectory) { "not a folder: $root" }
    }

    private fun file(path: String): File? =
        path.trim('/').takeIf { p -> p.split('/').none { it == ".." } }?.let { File(root, it) }

    override fun exists(path: String): Boolean = file(path)?.exists() == true

    override fun read(path: String): ByteArray? = file(path)?.takeIf { it.isFile }?.readBytes()

    override fun close() = Unit
}
