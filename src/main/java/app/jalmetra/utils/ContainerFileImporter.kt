package app.jalmetra.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Copies [input] to [output] in blocks, telling [onCopied] the bytes so far after each; a cancelled
 * coroutine stops it between two blocks.
 */
internal suspend fun copyCancellable(input: InputStream, output: OutputStream, onCopied: (Long) -> Unit) {
    val buffer = ByteArray(64 * 1024)
    var done = 0L
    while (true) {
        coroutineContext.ensureActive()
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        done += read
        onCopied(done)
    }
}

/** Copies files the user picked on the device into a folder of a game's container. */
object ContainerFileImporter {
    /** A picked file: where to read it, its name and its size (0 or less when unknown). */
    data class PendingFile(val uri: Uri, val displayName: String, val size: Long)

    /** What an import did: files copied, files skipped because they existed, names that failed. */
    data class Result(val copied: Int, val skipped: Int, val failed: List<String>)

    /** Whether [target] is [rootDir] or lies inside it, after resolving "..". */
    fun ensureInside(rootDir: File, target: File): Boolean {
        val root = rootDir.canonicalFile
        val dir = target.canonicalFile
        return dir == root || dir.path.startsWith(root.path + File.separator)
    }

    /**
     * Copies [files] into [targetDir] in order, telling [onProgress] (file index, name, bytes,
     * file size) as it goes. A file of the same name is replaced with [overwrite], else skipped;
     * a name that would leave [targetDir] or a file that cannot be copied is listed as failed.
     */
    suspend fun import(
        context: Context,
        files: List<PendingFile>,
        targetDir: File,
        overwrite: Boolean,
        onProgress: (Int, String, Long, Long) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        var copied = 0
        var skipped = 0
        val failed = mutableListOf<String>()
        files.forEachIndexed { index, file ->
            val out = File(targetDir, file.displayName)
            if (!ensureInside(targetDir, out) || out.isDirectory) {
                failed += file.displayName
                return@forEachIndexed
            }
            if (out.exists() && !overwrite) {
                skipped++
                return@forEachIndexed
            }
            val ok = runCatching {
                val input = context.contentResolver.openInputStream(file.uri) ?: error("unreadable")
                input.use {
                    out.outputStream().use { output ->
                        try {
                            copyCancellable(input, output) { onProgress(index, file.displayName, it, file.size) }
                        } catch (e: Throwable) {
                            out.delete()
                            throw e
                        }
                    }
                }
            }.onFailure { if (it is CancellationException) throw it }.isSuccess
            if (ok) copied++ else failed += file.displayName
        }
        Result(copied, skipped, failed)
    }
}
