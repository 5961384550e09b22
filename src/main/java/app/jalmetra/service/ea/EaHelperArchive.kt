package app.jalmetra.service.ea

import android.content.Context

import app.jalmetra.service.SteamService

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream

/**
 * The app's EA helper: the Windows stub (`eastub.exe`) that EA games are started through, kept
 * under the app files from an archive on the app's file host.
 */
object EaHelperArchive {
    private const val ARCHIVE = "eahelper-1.tzst"
    private const val STUB = "eastub.exe"

    fun directory(filesDir: File) = File(filesDir, "ea/helper")

    fun isReady(filesDir: File): Boolean = File(directory(filesDir), STUB).isFile

    /** Fetches and unpacks the helper unless it is already in place. */
    suspend fun download(context: Context, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        if (isReady(context.filesDir)) return@withContext
        val archive = File(context.filesDir, "ea/$ARCHIVE")
        if (!archive.isFile) SteamService.fetchFileWithFallback(ARCHIVE, archive, context, onProgress)
        val target = directory(context.filesDir).apply { mkdirs() }
        archive.inputStream().use { input ->
            TarArchiveInputStream(ZstdCompressorInputStream(input)).use { tar ->
                while (true) {
                    val entry = tar.nextTarEntry ?: break
                    val name = File(entry.name).name
                    if (!entry.isFile || name.isEmpty() || name == "." || name == "..") continue
                    File(target, name).outputStream().use(tar::copyTo)
                }
            }
        }
        archive.delete()
        if (!isReady(context.filesDir)) error("EA helper archive is incomplete")
    }

    /** Copies the helper into the prefix's drive C, where the launch command finds the stub. */
    fun install(context: Context, driveC: File) {
        val target = File(driveC, "Program Files (x86)/Steam").apply { mkdirs() }
        directory(context.filesDir).listFiles()?.forEach { it.copyTo(File(target, it.name), overwrite = true) }
    }
}
