package app.jalmetra.service.ubisoft

import android.content.Context

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * The Ubisoft Connect runtime files, taken out of the Ubisoft installer once per device and cached under the app's
 * files directory. Servers with range support are read in place; otherwise the whole installer is downloaded once
 * and read from disk.
 */
object UbisoftRuntime {

    private fun root(filesDir: File) = File(filesDir, "ubisoft")

    // Each runtime file and the PE machine it must have: 0x014c for 32-bit, 0x8664 for 64-bit.
    private val FILES = linkedMapOf(
        "uplay_r1.dll" to 0x014c,
        "uplay_r164.dll" to 0x8664,
        "uplay_r2.dll" to 0x014c,
        "uplay_r264.dll" to 0x8664,
        "ubiorbitapi_r2.dll" to 0x014c,
        "ubiorbitapi_r264.dll" to 0x8664,
        "uplay_aux_r1.dll" to 0x014c,
        "uplay_aux_r164.dll" to 0x8664,
        "UbisoftGameLauncher.exe" to 0x014c,
        "UbisoftGameLauncher64.exe" to 0x8664,
        "discord-rpc.x86.dll" to 0x014c,
        "discord-rpc.x64.dll" to 0x8664,
        "steam_api.dll" to 0x014c,
        "steam_api64.dll" to 0x8664,
        "overlay.dll" to 0x014c,
        "overlay64.dll" to 0x8664,
    )

    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** A complete cached runtime directory, or null when none has been downloaded yet. Picks the newest build. */
    fun cachedRuntime(filesDir: File): File? = root(filesDir).listFiles()
        ?.filter { it.isDirectory && it.name.startsWith("runtime-") && isComplete(it) }
        ?.maxByOrNull { it.name.removePrefix("runtime-").toLongOrNull() ?: 0L }

    fun isCached(filesDir: File): Boolean = cachedRuntime(filesDir) != null

    internal fun isComplete(dir: File): Boolean =
        File(dir, ".complete").isFile && FILES.keys.all { File(dir, it).isFile }

    /**
     * Returns the runtime, downloading the installer behind [UbisoftHelperConfig] `ubi.installer.url` when it is not
     * cached. The ranged path reads the installer in place with no file on disk, anything else downloads it once and
     * reads the local copy. Progress is 0 to 1.
     */
    suspend fun ensureCached(context: Context, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        cachedRuntime(context.filesDir)?.let { return@withContext it }
        val url = UbisoftHelperConfig.value(context, "ubi.installer.url")
        val ranged = runCatching { HttpRangeSource(http, url) }
        ranged.exceptionOrNull()?.let { Timber.i("Ubisoft runtime: ranged reads unavailable (%s), downloading the installer", it.message) }
        val source = ranged.getOrNull()
        if (source != null) source.use { return@withContext extract(it, context.filesDir, onProgress) }

        val installer = File(root(context.filesDir), "ubisoft-installer.part")
        try {
            download(url, installer) { onProgress(it * 0.9f) }
            return@withContext FileByteSource(installer).use { extract(it, context.filesDir) { p -> onProgress(0.9f + p * 0.1f) } }
        } finally {
            installer.delete()
        }
    }

    /** Pulls the runtime out of an NSIS archive into one cache directory. */
    @Synchronized
    internal fun extract(source: ByteSource, filesDir: File, onProgress: (Float) -> Unit): File {
        val reader = NsisReader(source)
        val archive = reader.open()

        // version.txt names the build and keys the cache directory.
        val wanted = FILES.keys.map { it.lowercase() }.toSet() + "version.txt"
        val entries = archive.entries.filter { it.isRootLevel && it.name.lowercase() in wanted }
        val byName = entries.groupBy { it.name.lowercase() }.mapValues { it.value.first() }
        val missing = FILES.keys.filter { it.lowercase() !in byName }
        check(missing.isEmpty()) { "The Ubisoft installer has no ${missing.joinToString()}" }

        val version = byName["version.txt"]?.let { String(reader.extract(archive, it, 64), Charsets.US_ASCII).trim() }
            ?.takeIf { it.matches(Regex("\\d{1,9}")) } ?: "0"
        val dir = File(root(filesDir), "runtime-$version")
        if (isComplete(dir)) return dir

        val staging = File(root(filesDir), "runtime-$version.partial")
        staging.deleteRecursively()
        check(staging.mkdirs()) { "Cannot create the Ubisoft runtime cache" }
        FILES.keys.forEachIndexed { index, name ->
            val data = reader.extract(archive, byName.getValue(name.lowercase()))
            // Reject wrong bytes before they reach the cache.
            verify(name, data)
            File(staging, name).writeBytes(data)
            onProgress((index + 1f) / FILES.size)
        }
        // Published by renaming, the marker only lands once every file did.
        File(staging, ".complete").writeText(version)
        dir.deleteRecursively()
        check(staging.renameTo(dir)) { "Cannot publish the Ubisoft runtime cache" }
        Timber.i("Ubisoft runtime: build %s cached (%d files)", version, FILES.size)
        return dir
    }

    // The extracted bytes have to be a PE of the expected machine; DLLs must export under their own file name and
    // EXEs must not be DLLs.
    internal fun verify(name: String, bytes: ByteArray) {
        val image = runCatching { PeImage.parse(bytes) }
            .getOrElse { error("$name from the Ubisoft installer is not a PE file: ${it.message}") }
        val expected = FILES[name] ?: error("$name is not a runtime file")
        check(image.machine == expected) { "$name from the Ubisoft installer has machine 0x${image.machine.toString(16)}" }
        if (name.endsWith(".dll", ignoreCase = true)) {
            check(image.isDll && image.exportName.equals(name, ignoreCase = true)) {
                "$name from the Ubisoft installer exports as ${image.exportName ?: "nothing"}"
            }
        } else {
            check(!image.isDll) { "$name from the Ubisoft installer is a DLL" }
        }
    }

    /** Copies the runtime into the prefix launcher folder, skipping files already where they belong. */
    fun installInto(runtime: File, prefixDriveC: File): File {
        val target = File(prefixDriveC, "Program Files (x86)/Ubisoft/Ubisoft Game Launcher")
        if (!target.isDirectory && !target.mkdirs()) error("Cannot create the Ubisoft launcher folder")
        FILES.keys.forEach { name ->
            val source = File(runtime, name)
            val destination = File(target, name)
            if (!destination.isFile || destination.length() != source.length()) source.copyTo(destination, overwrite = true)
        }
        return target
    }

    private fun download(url: String, destination: File, onProgress: (Float) -> Unit) {
        destination.parentFile?.mkdirs()
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Ubisoft installer download failed: HTTP ${response.code}")
            val body = response.body ?: throw IOException("Ubisoft installer download returned no body")
            val total = body.contentLength()
            body.byteStream().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var read = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        if (total > 0) onProgress(read.toFloat() / total)
                    }
                }
            }
        }
    }
}
