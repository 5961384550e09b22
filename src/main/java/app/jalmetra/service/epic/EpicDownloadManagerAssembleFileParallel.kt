/*
 * Copies one chunk part's bytes from its cached chunk file into the output file at that part's
 * file offset, using a positioned channel write so that separate calls for parts of the same file
 * can each fill their own region. The output path is first checked to stay inside the install
 * directory. The chunk file is then skipped to the part's offset and streamed in 64 KiB blocks.
 * Any exception is logged and returned as a failure rather than thrown.
 */
package app.jalmetra.service.epic

import app.jalmetra.service.epic.manifest.ChunkPart
import app.jalmetra.service.epic.manifest.FileManifest
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import timber.log.Timber

/**
 * Both paths are canonicalized so ".." segments and symlinks are resolved before comparing, so a
 * filename like "../x" throws. Appending the separator stops a sibling such as "/game2" from
 * passing against base "/game".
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
 * Assemble a file from chunks using parallel positional writes
 */
internal suspend fun assembleFileParallel(
    installDir: File,
    fileManifest: FileManifest,
    chunkCacheDir: File,
    chunk: ChunkPart
): Result<File> {
    return try {
        val outputFile = resolveOutputFile(installDir, fileManifest.filename)
        outputFile.parentFile?.mkdirs()

        // Resolve source chunk file
        val chunkFile = EpicDownloadManager.resolveChunkFile(chunkCacheDir, chunk.guidStr)
        if (!chunkFile.exists()) {
            return Result.failure(Exception("Chunk file missing: ${chunk.guidStr}"))
        }

        FileInputStream(chunkFile).use { input ->
            input.skip(chunk.offset)
            // CREATE without TRUNCATE_EXISTING keeps bytes already written by other parts.
            // Positioning at fileOffset places this part, for example bytes 1048576 onward.
            FileChannel.open(outputFile.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { channel ->
                channel.position(chunk.fileOffset)
                val buffer = ByteArray(65536)
                val byteBuffer = ByteBuffer.wrap(buffer)
                var remaining = chunk.size
                while (remaining > 0) {
                    val read = input.read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
                    if (read == -1) break
                    byteBuffer.clear()
                    byteBuffer.limit(read)
                    // A single channel write may take fewer bytes than remain, so it repeats until
                    // the buffer is drained.
                    while (byteBuffer.hasRemaining()) channel.write(byteBuffer)
                    remaining -= read
                }
            }
        }

        Result.success(outputFile)
    } catch (e: Exception) {
        Timber.tag("Epic").e(e, "Failed to assemble file ${fileManifest.filename}")
        Result.failure(e)
    }
}
