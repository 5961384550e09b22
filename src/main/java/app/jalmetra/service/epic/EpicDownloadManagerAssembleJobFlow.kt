/*
 * Builds a flow that handles one chunk's download result. On success it records the chunk, tries
 * to assemble files, and updates progress. On failure it may send the chunk back for download. The
 * shared sets, counters and failure holder are passed in and changed here, so many of these flows
 * act on one download's state. The flow emits Unit only when it reaches the end; every early
 * return completes it without emitting.
 */
package app.jalmetra.service.epic

import app.jalmetra.R
import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.epic.manifest.ChunkInfo
import app.jalmetra.service.epic.manifest.FileManifest
import app.jalmetra.service.gog.HttpStatusException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow
import timber.log.Timber

internal fun assembleJobFlow(
    pair: Pair<ChunkInfo, Result<Unit>>,
    downloadInfo: DownloadInfo,
    assemblyFailure: Ref.ObjectRef<Throwable?>,
    downloadedChunkIds: ConcurrentHashMap.KeySetView<String, Boolean>,
    networkChunkFlow: MutableSharedFlow<ChunkInfo>,
    totalChunks: Int,
    manager: EpicDownloadManager,
    pendingChunks: AtomicInteger,
    files: List<FileManifest>,
    chunkCacheDir: File,
    chunkUsageCounts: ConcurrentHashMap<String, Int>,
    installDir: File,
    assembledFiles: MutableSet<String>,
): Flow<Unit> = flow {
    val (chunk, result) = pair
    // Once downloadInfo is inactive, the flow ends without touching any shared state.
    if (!downloadInfo.isActive) return@flow
    // After an assembly failure has been stored, even successful chunks take this branch and are
    // neither recorded nor assembled.
    if (!result.isSuccess || assemblyFailure.element != null) {
        // Chunk failed or assembly error - log the actual failure
        if (result.isFailure) {
            val cause = result.exceptionOrNull()
            Timber.tag("EPIC").d("Chunk ${chunk.guidStr} download failed: ${cause?.message}")
            if (cause is HttpStatusException) {
                Timber.tag("EPIC").d("Chunk ${chunk.guidStr} download failed: HttpError ${cause.statusCode}, ${cause.message}")
                // These statuses are treated as expired URLs: the chunk is re-emitted for another
                // download and nothing is emitted here. Other failures fall through and still
                // emit.
                val expiredStatusCodes = listOf(401, 403, 404, 500)
                if (cause.statusCode in expiredStatusCodes) {
                    Timber.tag("EPIC").w("Chunk ${chunk.guidStr} urls expired, refreshing")
                    networkChunkFlow.tryEmit(chunk)
                    return@flow
                }
            }
            Timber.tag("EPIC").e("Chunk ${chunk.guidStr} failed permanently: ${cause?.message}")
        }
    } else {
        // Chunk successfully downloaded, mark as available
        downloadedChunkIds.add(chunk.guidStr)

        // Try to assemble any files that now have all their chunks
        val assembled = assembleReady(
            downloadInfo = downloadInfo,
            files = files,
            chunkCacheDir = chunkCacheDir,
            downloadedChunkIds = downloadedChunkIds,
            networkChunkFlow = networkChunkFlow,
            chunkUsageCounts = chunkUsageCounts,
            manager = manager,
            installDir = installDir,
            downloadedChunk = chunk,
            assembledFiles = assembledFiles,
        )
        if (assembled.isFailure) {
            val cause = assembled.exceptionOrNull()
            assemblyFailure.element = cause ?: Exception("Failed to assemble ready files")
            Timber.tag("EPIC").d("Chunk ${chunk.guidStr} assembleReady Failed: ${assemblyFailure.element?.message}")
            // Requeue current chunk
            downloadedChunkIds.remove(chunk.guidStr)
            networkChunkFlow.tryEmit(chunk)
            return@flow
        }
        // When assembleReady returns false, progress and pendingChunks stay unchanged and nothing
        // is emitted.
        if (!assembled.getOrThrow()) return@flow
        // Update progress
        val progress = (downloadedChunkIds.size.toFloat() / totalChunks)
        downloadInfo.setProgress(progress)
        downloadInfo.updateStatusMessage(
            manager.localizedContext.getString(
                R.string.download_progress_chunks,
                downloadedChunkIds.size,
                totalChunks,
            ),
        )
        pendingChunks.decrementAndGet()
    }
    emit(Unit) // Signal completion
}
