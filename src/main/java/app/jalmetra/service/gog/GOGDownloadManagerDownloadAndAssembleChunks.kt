package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.service.gog.api.DepotFile
import app.jalmetra.utils.ContainerStorageManager
import app.jalmetra.utils.DownloadSpeedConfig
import app.jalmetra.utils.Net
import app.jalmetra.utils.StorageUtils
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Download and assemble chunks using streaming pipeline.
 * Chunks are downloaded in parallel (bounded) and assembled into files as soon as they're ready.
 */
internal suspend fun GOGDownloadManager.downloadAndAssembleChunks(
    files: List<DepotFile>,
    chunkHashes: List<String>,
    chunkUrlCandidates: Map<String, List<String>>,
    installDir: File,
    chunkCacheDir: File,
    downloadInfo: DownloadInfo,
    secureLinkContext: GOGDownloadManager.SecureLinkContext,
): Result<Unit> = withContext(Dispatchers.IO) {
    // Jobs launched in this scope are not children of withContext, so finishing this call does
    // not stop them; the loop below and the catch block cancel the workers themselves.
    val scope = CoroutineScope(Dispatchers.IO)
    try {

        val speedConfig = DownloadSpeedConfig()
        val maxDownloads = speedConfig.maxDownloads
        val maxDecompress = speedConfig.maxDecompress
        val httpClient = Net.httpForParallelDownloads(maxDownloads)

        // Thread-safe copy of the chunk URL candidates
        val liveChunkUrls = ConcurrentHashMap(chunkUrlCandidates)

        // Calculate totals and shared state
        val totalChunks = chunkHashes.size
        val totalFiles = files.size
        val pendingFiles = ConcurrentHashMap<String, AtomicInteger>() // chunkHash -> file positions still using it
        val chunkHashesSet = ConcurrentHashMap.newKeySet<String>() // Thread-safe set
        val decompressedChunks = ConcurrentHashMap<String, ByteArray>()
        val pendingChunks = AtomicInteger(chunkHashes.size) // Chunks not yet processed

        // Calculate total bytes for disk usage reporting.
        val totalDownloadSize = files.sumOf { file -> file.chunks.sumOf { it.size } }

        val externalStorageBase = installDir.absolutePath
        val onExternalStorage = ContainerStorageManager.isOnExternalStorage(
            context, GameSource.GOG, externalStorageBase
        )
        if (onExternalStorage) {
            // Only the bytes still missing are required, e.g. a 100 MB file with 40 MB on disk
            // needs 60 MB. A missing file has length 0, and a file longer than expected counts as
            // 0.
            val requiredStorageBytes = files.sumOf { file ->
                val totalSize = file.chunks.sumOf { it.size }
                val existingSize = File(installDir, file.path).length()
                (totalSize - existingSize).coerceAtLeast(0L)
            }
            val shortfall = StorageUtils.downloadSpaceShortfall(installDir, requiredStorageBytes, chunkCacheDir)
            if (shortfall != null) {
                return@withContext Result.failure(IOException(shortfall))
            }
        }

        // Count how many file positions use each chunk: chunkHash -> count
        for (chunkHash in chunkHashes) {
            // Counts positions, not files: a chunk used twice in one file adds 2.
            val count = files.sumOf { file ->
                file.chunks.count { chunk -> chunk.compressedMd5 == chunkHash }
            }
            pendingFiles[chunkHash] = AtomicInteger(count)
        }

        // Channels for streaming pipeline
        val downloadQueue = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = Int.MAX_VALUE)
        // With an unbounded extra buffer, tryEmit always succeeds and never suspends; with replay
        // = 0, a value emitted while no collector is subscribed is not kept.
        val assemblyQueue = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = Int.MAX_VALUE)

        // Store exception from any worker
        var workerException: Throwable? = null

        // Track remaining chunks per file: filePath -> chunks not yet assembled
        val completedFileChunks = ConcurrentHashMap<String, AtomicInteger>()
        for (file in files) {
            completedFileChunks[file.path] = AtomicInteger(file.chunks.size)
        }

        /**
         * Writes a downloaded chunk into every position that uses it, verifies files that are now
         * complete and deletes the cached chunk once no file position needs it anymore.
         */
        suspend fun assembleReady(chunkHash: String): Result<Unit> {
            // Cancellation is checked before any write, so a cancelled download stops assembling
            // new chunks.
            if (!downloadInfo.isActive) {
                return Result.failure(Exception("Download cancelled"))
            }
            val filesWithChunk = files.filter { file -> file.chunks.any { it.compressedMd5 == chunkHash } }
            var expectedPositions = 0
            var assembledPositions = 0
            val assembledPerFile = LinkedHashMap<DepotFile, Int>()

            for (file in filesWithChunk) {
                val positions = file.chunks.withIndex().filter { it.value.compressedMd5 == chunkHash }
                for ((index, chunk) in positions) {
                    expectedPositions++
                    val result = assembleFile(file, chunk, index, chunkCacheDir, installDir)
                    if (result.isSuccess) {
                        assembledPositions++
                        assembledPerFile[file] = (assembledPerFile[file] ?: 0) + 1
                    } else {
                        Timber.tag("GOG").d(result.exceptionOrNull()?.message ?: "Failed to assemble ${file.path}")
                    }
                }
            }

            // Returning before the counters below are updated means a partly assembled chunk adds
            // no progress, marks no file complete and keeps its cache file.
            if (assembledPositions < expectedPositions) {
                return Result.failure(
                    Exception("Assembled $assembledPositions/$expectedPositions position(s) for chunk $chunkHash")
                )
            }

            // Every file in filesWithChunk holds the chunk, so a match is found; if no file uses
            // the chunk, this throws NoSuchElementException.
            val chunkSize = filesWithChunk.firstNotNullOf { file ->
                file.chunks.firstOrNull { it.compressedMd5 == chunkHash }
            }.size
            // Progress counts the chunk once per position it fills, e.g. a 1 MB chunk used at 3
            // positions adds 3 MB.
            downloadInfo.updateBytesDownloaded(chunkSize * expectedPositions)
            downloadInfo.emitProgressChange()

            // Verify files whose last chunk was just written
            for ((file, count) in assembledPerFile) {
                // Subtracts every position written into this file by this chunk at once; only the
                // call that brings the count to exactly 0 verifies the file.
                val remaining = completedFileChunks[file.path]?.addAndGet(-count)
                if (remaining == 0) {
                    verifyAssembledFile(file, installDir)
                }
            }

            // Drop the cached chunk once no file position still needs it
            val remainingUses = pendingFiles[chunkHash]?.addAndGet(-assembledPositions)
            // The cache file is removed only after every counted position across all files has
            // been assembled.
            if (remainingUses != null && remainingUses <= 0) {
                resolveChunkFile(chunkCacheDir, "$chunkHash.chunk").delete()
            }
            return Result.success(Unit)
        }

        // Start download coroutines
        val networkChunkJob = scope.launch {
            downloadChunks(
                downloadQueue = downloadQueue,
                maxWorkers = maxDownloads,
                downloadInfo = downloadInfo,
                assemblyQueue = assemblyQueue,
                liveChunkUrls = liveChunkUrls,
                chunkCacheDir = chunkCacheDir,
                httpClient = httpClient
            )
        }

        // Start assembly coroutines
        val assembleJob = scope.launch {
            assemblyJob(
                assemblyQueue = assemblyQueue,
                maxDecompress = maxDecompress,
                downloadInfo = downloadInfo,
                onWorkerException = { workerException = it },
                completedChunks = chunkHashesSet,
                decompressedChunks = decompressedChunks,
                chunkCacheDir = chunkCacheDir,
                downloadQueue = downloadQueue,
                totalChunks = totalChunks,
                pendingChunks = pendingChunks,
                secureLinkContext = secureLinkContext,
                chunkUrlCandidates = liveChunkUrls,
                assembleReady = ::assembleReady,
            )
        }

        Timber.tag("GOG").d("Streaming download+assembly: ${totalChunks} chunks, ${totalFiles} files")

        downloadInfo.setProgress(0f)
        downloadInfo.isActive = true

        // Preallocate all files
        val preallocJob = scope.launch {
            // pendingFiles is passed in so preallocation can use the per-chunk position counts
            // computed above.
            preallocateFiles(downloadInfo, files, pendingFiles, installDir, onExternalStorage, downloadQueue)
        }

        // Wait for preallocation
        preallocJob.join()

        // pendingChunks is decremented by the workers; the loop ends once it reaches 0.
        var pending = pendingChunks.get()
        var lastProgressCount = pending
        var stuckCount = 0

        while (pending > 0) {
            if (!downloadInfo.isActive) {
                networkChunkJob.cancel()
                assembleJob.cancel()
                return@withContext Result.failure(Exception("Download cancelled"))
            }

            // Report disk usage while waiting
            val cacheSize = calculateDirectorySize(chunkCacheDir)
            // Sizes are logged in decimal megabytes.
            val mbSize = 1_000_000L

            Timber.tag("GOG").d(
                """Waiting for $pending pending chunks
                    |  Cache: ${cacheSize / mbSize}MB
                    |  Game files: ${totalDownloadSize / mbSize}MB
                    |  Total disk: ${(cacheSize + totalDownloadSize) / mbSize}MB
                    """.trimMargin()
            )

            if (pending == lastProgressCount) {
                stuckCount++
            } else {
                lastProgressCount = pending
                stuckCount = 0 // Reset stuck counter when progress is made
            }

            // After 10 checks without progress, re-queue chunks that have not completed yet
            if (stuckCount >= 10) {
                // After 10 polls 5 s apart (about 50 s) with pendingChunks unchanged, every hash
                // not yet in chunkHashesSet (passed to assemblyJob as completedChunks) is queued
                // again.
                val missingChunks = chunkHashes.filterNot { chunkHashesSet.contains(it) }
                if (missingChunks.isNotEmpty()) {
                    Timber.tag("GOG").w("Pending chunks stuck at $pending for $stuckCount checks; re-emitting ${missingChunks.size} missing chunk(s) for retry")
                    for (chunk in missingChunks) {
                        downloadQueue.tryEmit(chunk)
                    }
                }
                stuckCount = 0 // Reset to give re-queued items a fresh window
            }

            delay(5_000)
            pending = pendingChunks.get()
        }

        // Stop the workers
        networkChunkJob.cancel()
        assembleJob.cancel()

        // Check if any worker threw an exception
        val capturedException = workerException
        if (capturedException != null) {
            return@withContext Result.failure(capturedException)
        }

        Timber.tag("GOG").i("Streaming complete: ${totalChunks} chunks, ${files.size} files assembled")

        Result.success(Unit)
    } catch (e: Exception) {
        scope.cancel()
        Timber.tag("GOG").e(e, "Failed to download and assemble")
        Result.failure(e)
    }
}
