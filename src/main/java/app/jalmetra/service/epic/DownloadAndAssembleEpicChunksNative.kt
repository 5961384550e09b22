package app.jalmetra.service.epic

import app.jalmetra.R
import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.NativeEpicDownload
import app.jalmetra.service.epic.manifest.FileManifest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the whole chunk download and assembly phase through the native engine, with the
 * CDN URL list passed along as fallbacks.
 *
 * Progress is bridged back through a [NativeEpicDownload.Listener]: verification and chunk
 * progress update the status message, and assembly progress is credited as downloaded bytes
 * out of the remaining expected-bytes budget. On success the `.chunks` directory is deleted.
 *
 * Returns null if a pending file isn't part of [allFiles] or the native download didn't start.
 */
@OptIn(InternalCoroutinesApi::class)
internal suspend fun EpicDownloadManager.downloadAndAssembleEpicChunksNative(
    pendingFiles: List<FileManifest>,
    cdnUrls: List<EpicManager.CdnUrl>,
    downloadInfo: DownloadInfo,
    manifestBytes: ByteArray,
    installDir: java.io.File,
    allFiles: List<FileManifest>,
): Result<Unit>? = withContext(Dispatchers.IO) {
    // Match by identity, not equality, so each index points at that exact entry in allFiles. A
    // pending file that is only equal to an entry gets -1, and then the whole call returns null.
    val indices = pendingFiles.map { f -> allFiles.indexOfFirst { it === f } }
    if (indices.any { it < 0 }) return@withContext null
    val gc = app.jalmetra.utils.DownloadSpeedConfig()
    // Each fallback URL is baseUrl followed directly by cloudDir, with no separator added here.
    val cdn = cdnUrls.map { it.baseUrl + it.cloudDir }.toTypedArray()
    val cancelFlag = AtomicBoolean(false)
    // Signal the native engine to stop as soon as the surrounding job is cancelled.
    val jobHandle = coroutineContext.job.invokeOnCompletion(onCancelling = true) { cause ->
        if (cause is CancellationException) cancelFlag.set(true)
    }
    // Bytes that may still be credited towards totalExpectedBytes.
    val expectedMax = (downloadInfo.totalExpectedBytes - downloadInfo.bytesDownloaded).coerceAtLeast(0L)
    // Starts with the bytes still missing from totalExpectedBytes and never drops below zero. With
    // 10,000 expected and 4,000 downloaded, it starts at 6,000.
    val remaining = java.util.concurrent.atomic.AtomicLong(expectedMax)
    // Takes up to [credit] bytes from the remaining budget and returns the amount taken.
    fun take(credit: Long): Long {
        // getAndUpdate may rerun the lambda under contention, so got is reassigned on every try.
        // It ends up holding the amount from the attempt that won. With 100 left and a credit of
        // 150, it returns 100 and leaves 0.
        var got = 0L
        remaining.getAndUpdate {
            got = minOf(credit, it)
            it - got
        }
        return got
    }
    var assemblyCredited = 0L
    var lastAssemblyEmitAt = 0L
    val listener = object : app.jalmetra.service.download.NativeEpicDownload.Listener {
        override fun onPlan(chunksTotal: Int, withinBudget: Long, chunksDir: String) {
            // Resize the expected total to what the native plan still has to do.
            if (withinBudget > 0L) {
                synchronized(this) {
                    // The total becomes what is already counted plus what the plan still needs.
                    // With 2,000 downloaded and a budget of 8,000, the total becomes 10,000.
                    downloadInfo.totalExpectedBytes = downloadInfo.bytesDownloaded + withinBudget
                    remaining.set(withinBudget)
                }
            }
        }

        override fun onVerifying(path: String, done: Int, total: Int) {
            downloadInfo.updateStatusMessage(
                localizedContext.getString(R.string.download_verifying_files_progress, done, total),
            )
        }

        override fun onProgress(taskBytesDone: Long, taskBytesTotal: Long, chunksDone: Int, chunksTotal: Int) {
            if (chunksTotal > 0) downloadInfo.setProgress(chunksDone.toFloat() / chunksTotal)
            downloadInfo.updateStatusMessage(
                localizedContext.getString(R.string.download_progress_chunks, chunksDone, chunksTotal),
            )
        }

        override fun onAssemblyProgress(writeSeq: Long) {
            synchronized(this) {
                // writeSeq is cumulative, so only the growth since the last call is credited.
                // Going from 500 to 800 credits 300, and a repeated or smaller value credits
                // nothing.
                val delta = writeSeq - assemblyCredited
                if (delta > 0L) {
                    assemblyCredited = writeSeq
                    val credited = take(delta)
                    if (credited > 0L) downloadInfo.updateBytesDownloaded(credited)
                }
            }
            val now = System.currentTimeMillis()
            // Status updates are limited to one every 250 ms. lastAssemblyEmitAt starts at 0, so
            // the first call always emits.
            if (now - lastAssemblyEmitAt >= 250L) {
                lastAssemblyEmitAt = now
                downloadInfo.updateStatusMessage(localizedContext.getString(R.string.download_assembling_files))
                downloadInfo.emitProgressChange()
            }
        }

        // The outcome is taken from the returned result, not from this callback.
        override fun onComplete(success: Boolean, error: String, bytes: Long) { /* read via the result struct */ }
        override fun onLog(message: String) { }
    }
    // Poll for external stop/cancel.
    val cancellationWatcher = launch {
        while (kotlinx.coroutines.currentCoroutineContext().isActive) {
            if (!downloadInfo.isActive) {
                cancelFlag.set(true)
                return@launch
            }
            delay(250L)
        }
    }
    val result = try {
        GameDownloadService.downloadEpicChunks(
            manifestBytes, installDir.absolutePath, cdn, indices.toIntArray(),
            -1, -1L, gc.maxDownloads, gc.maxDecompress, cancelFlag, listener,
        )
    } finally {
        // This runs even if the native call throws, so neither the completion handler nor the
        // watcher outlives it.
        jobHandle.dispose()
        cancellationWatcher.cancel()
    }
    if (!result.started) return@withContext null // native download did not start
    // Cancellation is checked before success, so a cancelled run is never reported as a plain
    // error.
    if (result.cancelled) return@withContext Result.failure(Exception("Download cancelled"))
    if (!result.success) {
        return@withContext Result.failure(Exception(result.error.ifEmpty { "Chunk download failed" }))
    }
    // Assembly already wrote the files; the raw .chunks cache is no longer needed.
    app.jalmetra.service.download.NativeTreeDelete.deleteTreeFast(java.io.File(installDir, ".chunks"))
    Result.success(Unit)
}
