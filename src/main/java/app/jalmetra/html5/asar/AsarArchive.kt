package app.jalmetra.html5.asar

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * An Electron `.asar` archive: a little-endian header (`4`, the header's size, the JSON's padded
 * size and length) with a JSON tree of the files (`{"files": {name: {"files": …} | {"offset",
 * "size", "unpacked"}}}`), then the files' bytes. Files marked unpacked lie in `<archive>.unpacked/`.
 */
class AsarArchive private constructor(
    private val file: RandomAccessFile,
    private val unpackedDir: File,
    private val dataOffset: Long,
    private val root: JsonObject,
) : ElectronArchive {

    /** The tree node at [path]; null when there is none. */
    private fun node(path: String): JsonObject? {
        var node: JsonObject = root
        for (part in path.trim('/').split('/').filter { it.isNotEmpty() && it != "." }) {
            if (part == "..") return null
            val files = node["files"] as? JsonObject ?: return null
            node = files[part] as? JsonObject ?: return null
        }
        return node
    }

    override fun exists(path: String): Boolean = node(path) != null

    override fun read(path: String): ByteArray? {
        val node = node(path)?.takeIf { "files" !in it } ?: return null
        if (node.bool("unpacked")) return File(unpackedDir, path.trim('/')).takeIf { it.isFile }?.readBytes()
        val size = (node["size"] as? JsonPrimitive)?.longOrNull ?: return null
        // The offset is a decimal string, so offsets past 2^53 stay exact.
        val offset = (node["offset"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: return null
        if (size < 0 || size > Int.MAX_VALUE || dataOffset + offset + size > file.length()) return null
        val bytes = ByteArray(size.toInt())
        synchronized(file) {
            file.seek(dataOffset + offset)
            file.readFully(bytes)
        }
        return bytes
    }

    override fun close() = file.close()

    private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.booleanOrNull == true

    companion object {
        @Throws(IOException::class)
        fun open(asar: File): ElectronArchive {
            val file = RandomAccessFile(asar, "r")
            try {
                val head = ByteArray(16)
                file.readFully(head)
                val buf = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
                if (buf.getInt(0) != 4) throw IOException("not an asar archive: $asar")
                val headerSize = buf.getInt(4).toLong() and 0xffffffffL
                val jsonLength = buf.getInt(12)
                if (jsonLength < 0 || 16L + jsonLength > 8 + headerSize || 8 + headerSize > file.length()) {
                    throw IOException("asar: bad header size in $asar")
                }
                val json = ByteArray(jsonLength)
                file.readFully(json)
                val tree: JsonElement = Json.parseToJsonElement(json.toString(Charsets.UTF_8))
                return AsarArchive(file, File(asar.path + ".unpacked"), 8 + headerSize, tree.jsonObject)
            } catch (e: Throwable) {
                file.close()
                throw if (e is IOException) e else IOException("asar: unreadable header in $asar", e)
            }
        }
    }
}
