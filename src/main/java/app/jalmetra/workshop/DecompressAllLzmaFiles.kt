/*
 * Decompresses each given LZMA file in place, each in its own IO-dispatched coroutine, with the
 * semaphore capping how many run at once. Each file is decoded into a sibling temp file, which is
 * then renamed over the original. The shared counter and the callback report progress after every
 * file, whether it was decoded or skipped.
 */
package app.jalmetra.workshop

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tukaani.xz.LZMAInputStream
import timber.log.Timber

internal suspend fun decompressAllLzmaFiles(
        scope: CoroutineScope,
        lzmaFiles: List<File>,
        semaphore: Semaphore,
        completed: AtomicInteger,
        onProgress: ((completed: Int, total: Int) -> Unit)?,
    ): List<Unit?> = with(scope) {
        // The result holds one entry per file, and each entry is null when onProgress is null,
        // because the invoke call is the block's last expression.
        lzmaFiles.map { lzmaFile ->
            async(Dispatchers.IO) {
                semaphore.withPermit {
                    val tmpFile = File(lzmaFile.parentFile, "${lzmaFile.name}.lzma_tmp")
                    try {
                        lzmaFile.inputStream().buffered(262144).use { input ->
                            LZMAInputStream(input).use { xzIn ->
                                tmpFile.outputStream().buffered(262144).use { out ->
                                    xzIn.copyTo(out, 262144)
                                }
                            }
                        }
                        // Empty output means nothing was decoded, so the temp file is dropped and
                        // the original stays as it is.
                        if (tmpFile.length() > 0) {
                            tmpFile.renameTo(lzmaFile)
                            Timber.tag("WorkshopManager").i("Decompressed LZMA: ${lzmaFile.name} in ${lzmaFile.parentFile?.name}")
                        } else {
                            tmpFile.delete()
                        }
                    } catch (e: Exception) {
                        // Deleting the partial output leaves only the original after a failed
                        // decode.
                        tmpFile.delete()
                        Timber.tag("WorkshopManager").d("Skipping ${lzmaFile.name} in ${lzmaFile.parentFile?.name}: not valid LZMA")
                    } catch (e: OutOfMemoryError) {
                        // OutOfMemoryError is not an Exception, so it needs its own catch, but the
                        // file is skipped the same way.
                        tmpFile.delete()
                        Timber.tag("WorkshopManager").d("Skipping ${lzmaFile.name} in ${lzmaFile.parentFile?.name}: not enough memory to decode")
                    }
                    // This runs after both success and failure, so done reaches lzmaFiles.size
                    // only when every file has been handled, provided the caller passes the
                    // counter in at zero.
                    val done = completed.incrementAndGet()
                    onProgress?.invoke(done, lzmaFiles.size)
                }
            }
        }.awaitAll()
    }
