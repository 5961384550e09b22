package app.jalmetra.service.epic

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.epic.manifest.ChunkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import timber.log.Timber

/**
 * Download a single chunk from CDN with resume and verification support.
 *
 * This function handles:
 * - Resume: Skips chunks that already exist and verify correctly
 * - Verification: Checks SHA hash before and after download
 * - Decompression: Automatically decompresses chunk data
 * - CDN fallback: Tries multiple CDN URLs if download fails
 *
 * @param chunk The chunk to download
 * @param downloadInfo Progress tracking object
 * @param chunkDir The chunk directory path
 * @param cdnUrls List of CDN URLs to try (with fallback)
 * @param downloadHttpClient HTTP client for downloads
 * @param chunkCacheDir Directory to cache chunks (for resume support)
 * @return File containing the downloaded and decompressed chunk data
 */
internal suspend fun EpicDownloadManager.downloadChunk(
    chunk: ChunkInfo,
    downloadInfo: DownloadInfo,
    chunkDir: String,
    cdnUrls: List<EpicManager.CdnUrl>,
    downloadHttpClient: okhttp3.OkHttpClient,
    chunkCacheDir: java.io.File
): Result<java.io.File> = withContext(Dispatchers.IO) {
    try {
        // An existing file at the resolved location is reused. The sharded path is only used when
        // nothing exists there yet.
        var cacheFile = EpicDownloadManager.resolveChunkFile(chunkCacheDir, chunk.guidStr)
        if (!cacheFile.exists()) {
            // Chunks not yet cached go to the sharded location
            cacheFile = EpicDownloadManager.shardedChunkFile(chunkCacheDir, chunk.guidStr)
            cacheFile.parentFile?.mkdirs()
        }

        // Check if chunk already exists and verify it
        if (cacheFile.exists() && cacheFile.length() == chunk.windowSize.toLong()) {
            val verifyResult = verifyChunkHashBytes(cacheFile.readBytes(), chunk.shaHash)
            if (verifyResult) {
                Timber.tag("Epic").d("Chunk ${chunk.guidStr} already exists and verified, skipping")
                // A reused chunk still adds to the byte count, so the totals can reach the
                // expected size.
                downloadInfo.updateBytesDownloaded(chunk.fileSize)
                return@withContext Result.success(cacheFile)
            } else {
                Timber.tag("Epic").w("Chunk ${chunk.guidStr} exists but failed verification, re-downloading")
                cacheFile.delete()
            }
        }

        val chunkPath = chunk.getPath(chunkDir)
        var lastError: Exception? = null

        // Try each CDN URL until one works
        for (cdnIndex in cdnUrls.indices) {
            val cdn = cdnUrls[cdnIndex]
            try {
                val chunkUrl = "${cdn.baseUrl}${cdn.cloudDir}/$chunkPath"

                val request = Request.Builder()
                    .url(chunkUrl)
                    .header(
                        "User-Agent",
                        "UELauncher/11.0.1-14907503+++Portal+Release-Live " +
                            "Windows/10.0.19041.1.256.64bit"
                    )
                    .build()

                downloadHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // A non-success status records the error and leaves use, which closes the
                        // response and moves on to the next CDN.
                        lastError = Exception("HTTP ${response.code} downloading chunk from ${cdn.baseUrl}")
                        return@use
                    }

                    // A null body throws here. The catch below handles it like any other failure
                    // and tries the next CDN.
                    response.body!!.byteStream().use { inputStream ->
                        decompressStreamingChunkToFile(
                            inputStream, cacheFile, chunk.windowSize, chunk.shaHash,
                            downloadInfo,
                        )
                    }

                    return@withContext Result.success(cacheFile)
                }
            } catch (e: Exception) {
                lastError = e
                // The last CDN's failure is not logged here. It is returned through lastError
                // instead.
                if (cdnIndex < cdnUrls.size - 1) {
                    Timber.tag("Epic").w(e, "Failed to download from ${cdn.baseUrl}, trying next...")
                }
            }
        }

        // lastError is null only when cdnUrls is empty.
        Result.failure(lastError ?: Exception("All CDN URLs failed for chunk ${chunk.guidStr}"))
    } catch (e: Exception) {
        // This catch covers errors outside the CDN loop, such as the cache lookup and
        // verification.
        Timber.tag("Epic").e(e, "Failed to download chunk ${chunk.guidStr}")
        Result.failure(e)
    }
}
