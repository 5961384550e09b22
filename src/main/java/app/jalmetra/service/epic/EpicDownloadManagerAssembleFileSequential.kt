/*
 * Rebuilds a whole file by writing its chunk parts in manifest order through one output stream, so
 * the bytes land end to end without explicit offsets. Each part is read from its cached chunk
 * file, starting at the part's offset, in 64 KiB blocks. The optional callback receives the part's
 * size after that part is written. A missing chunk file returns a failure immediately, and other
 * exceptions are logged and returned as failures.
 */
package app.jalmetra.service.epic

import app.jalmetra.service.epic.manifest.FileManifest
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import timber.log.Timber

/**
 * Throws SecurityException when the canonical target escapes installDir. The trailing separator
 * stops a sibling directory that shares the same prefix from passing.
 */
private fun resolveOutputFile(installDir: File, filename: String): File {
    val outputFile = File(installDir, filename)
    val base = installDir.canonicalFile
    val target = outputFile.canonicalFile
    if (target != base && !target.path.startsWith(base.path + File.separator)) {
        throw SecurityException("File path outside install directory: $filename")
    }
    return outputFile
}

/**
 * Assemble a file from chunks using sequential read+write (sequential I/O)
 */
internal suspend fun assembleFileSequential(
    installDir: File,
    fileManifest: FileManifest,
    chunkCacheDir: File,
    onPartWritten: ((Long) -> Unit)?
): Result<File> {
    return try {
        val outputFile = resolveOutputFile(installDir, fileManifest.filename)
        outputFile.parentFile?.mkdirs()

        // FileOutputStream truncates an existing file, so each call rewrites it from the first
        // byte.
        FileOutputStream(outputFile).use { output ->
            for (part in fileManifest.chunkParts) {
                // Resolve source chunk file
                val chunkFile = EpicDownloadManager.resolveChunkFile(chunkCacheDir, part.guidStr)
                if (!chunkFile.exists()) {
                    return Result.failure(Exception("Chunk file missing: ${part.guidStr}"))
                }

                FileInputStream(chunkFile).use { input ->
                    input.skip(part.offset)
                    val buffer = ByteArray(65536)
                    var remaining = part.size
                    while (remaining > 0) {
                        val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                }
                onPartWritten?.invoke(part.size)
            }
        }

        Result.success(outputFile)
    } catch (e: Exception) {
        Timber.tag("Epic").e(e, "Failed to assemble file ${fileManifest.filename}")
        Result.failure(e)
    }
}
