/*
 * Downloads, unpacks and reads a helper bundle cached under the app's files directory.
 * downloadAndExtract returns early when both required files already exist. Otherwise it fetches
 * the compressed tar archive through SteamService (only if no copy is on disk) and unpacks it with
 * ensureExtracted. It then clears UbisoftHelperConfig's cache so the next lookup reads the new
 * properties file. loadConfig is the reader that cache relies on.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import app.jalmetra.service.SteamService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream

object UbisoftHelperArchive {
    private const val dir = "ubihost-20261126.1"
    private val required = setOf("ubihost.exe", "ubihost.properties")

    fun directory(filesDir: File) = File(filesDir, "ubisoft/$dir")
    fun stub(filesDir: File) = File(directory(filesDir), "ubihost.exe")
    fun configFile(filesDir: File) = File(directory(filesDir), "ubihost.properties")
    /**
     * Ready only when both names in required exist as regular files, so a directory holding just
     * one of them is extracted again.
     */
    fun isReady(filesDir: File): Boolean = required.all { File(directory(filesDir), it).isFile }
    suspend fun downloadAndExtract(context: Context, onProgress: (Any?) -> Unit): File =
        withContext(Dispatchers.IO) {
            if (isReady(context.filesDir)) return@withContext directory(context.filesDir)
            val archive = File(context.filesDir, "$dir.tzst")
            // An archive left from an earlier run is reused, so a fetch happens only when the file
            // is absent.
            if (!archive.isFile) {
                SteamService.fetchFileWithFallback("$dir.tzst", archive, context, onProgress)
            }
            // The fetch can return without producing the file, and this check turns that case into
            // an error.
            if (!archive.isFile) error("Ubisoft helper archive is missing")
            ensureExtracted(context.filesDir) { FileInputStream(archive) }.also {
                UbisoftHelperConfig.reset()
            }
        }

    /**
     * Serialises extraction so concurrent callers cannot write into the same directory at once; a
     * caller that waited then sees isReady true and returns at once.
     */
    @Synchronized
    fun ensureExtracted(filesDir: File, openArchive: () -> InputStream): File {
        val target = directory(filesDir)
        if (isReady(filesDir)) return target
        if (!target.isDirectory && !target.mkdirs()) error("Cannot create Ubisoft helper cache")
        openArchive().use { input ->
            ZstdCompressorInputStream(input).use { zstd ->
                TarArchiveInputStream(zstd).use { tar ->
                    while (true) {
                        val entry = tar.nextTarEntry ?: break
                        // Directory, link and other non-file entries produce nothing.
                        if (!entry.isFile) continue
                        // Entries are flattened into the target directory; only the base name is kept
                        val name = File(entry.name).name
                        if (name.isEmpty() || name == "." || name == "..") continue
                        // Same-named files are overwritten, so when "bin/ubihost.exe" and
                        // "ubihost.exe" both appear, the later entry wins.
                        FileOutputStream(File(target, name)).use(tar::copyTo)
                    }
                }
            }
        }
        // Files already written stay in place when the archive lacked a required name.
        if (!isReady(filesDir)) error("Ubisoft helper archive is incomplete")
        return target
    }

    /**
     * Throws instead of returning empty properties, so callers never work from a blank
     * configuration.
     */
    internal fun loadConfig(filesDir: File): Properties {
        val file = configFile(filesDir)
        if (!file.isFile) error("Ubisoft helper archive is not installed")
        return Properties().also { props -> file.inputStream().use(props::load) }
    }
}
