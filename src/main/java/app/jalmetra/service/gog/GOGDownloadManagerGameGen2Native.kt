/*
 * Runs the native GOG engine one product at a time for a gen-2 install, then checks that every
 * required path was written and moves support depot files out of "app/" into the install root.
 * Each attempt registers a listener that turns running byte totals into deltas for downloadInfo,
 * reports file progress, and opens a latch on completion. The coroutine polls that latch, asks the
 * engine to cancel once downloadInfo goes inactive, and always releases the handle. On link expiry
 * the secure link is fetched again, and the ranked URLs are written back into productUrlMap so
 * products sharing that link pick them up.
 */
package app.jalmetra.service.gog

import app.jalmetra.data.DownloadInfo
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.NativeGogDownload
import app.jalmetra.service.download.NativeTreeDelete
import app.jalmetra.service.gog.api.GOGManifestParser
import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.DownloadSpeedConfig
import app.jalmetra.utils.Net
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Native driving loop for the gen-2 path. Runs the native GOG engine once per product
 * (base product first), refreshing expired secure links a limited number of times.
 * Returns [Result.success]/[Result.failure] when the engine claimed the work, or null when
 * the caller should fall through to the legacy gen-2 body.
 */
internal suspend fun GOGDownloadManager.downloadGameGen2NativeRun(
    pendingPathsInOrder: List<String>,
    pendingPathsToProduct: Map<String, String>,
    rawDepotJsonByProduct: Map<String, List<String>>,
    productUrlMap: MutableMap<String, List<String>>,
    linkProductByProduct: Map<String, String>,
    requiredPaths: List<String>,
    supportDepotPaths: Set<String>,
    downloadInfo: DownloadInfo,
    installDir: File,
    baseProductId: String,
    generation: Int,
): Result<Unit>? = withContext(Dispatchers.IO) {
    // Products may share the secure link of another product.
    fun linkProductOf(productId: String): String = linkProductByProduct[productId] ?: productId

    // Moves a file or directory tree under targetParent, replacing existing files.
    fun moveIntoPlace(source: File, targetParent: File): Boolean {
        // Directories are merged rather than renamed: an existing target directory is kept and
        // each child is moved into it recursively.
        if (source.isDirectory) {
            val target = File(targetParent, source.name)
            if (!target.isDirectory && !target.mkdirs()) return false
            // A null listing counts as success; the emptied source directory is left for the
            // caller to delete.
            val children = source.listFiles() ?: return true
            for (child in children) {
                if (!moveIntoPlace(child, target)) return false
            }
            return true
        }
        val target = File(targetParent, source.name)
        // An existing file is deleted first so renameTo can take its name; any failed delete or
        // rename aborts the whole move.
        if (target.exists() && !target.delete()) return false
        return source.renameTo(target)
    }

    if (!NativeGogDownload.isAvailable()) return@withContext null

    // Pending paths with no product mapping are dropped; only the keys of this grouping are used
    // below.
    val pathsByProduct = pendingPathsInOrder
        .groupBy { pendingPathsToProduct[it] }
        .filterKeys { it != null }
        .mapKeys { it.key!! }
    if (pathsByProduct.isEmpty()) return@withContext null

    // sortedBy is stable, so for products [dlc1, base, dlc2] the order becomes [base, dlc1, dlc2].
    val productOrder = pathsByProduct.keys.sortedBy { if (it == baseProductId) 0 else 1 }
    // These checks decline the native path before any product starts, rather than failing partway
    // through.
    if (productOrder.any { rawDepotJsonByProduct[it].isNullOrEmpty() }) return@withContext null
    if (productOrder.any { productUrlMap[linkProductOf(it)].isNullOrEmpty() }) return@withContext null

    val speedConfig = DownloadSpeedConfig()
    // Progress is files written over all pending files across every product; coerceAtLeast(1)
    // keeps the division defined when nothing is pending.
    val totalFiles = pendingPathsInOrder.size.coerceAtLeast(1)
    // Shared by all products and retries; it drives progress and the final completeness check.
    val writtenPaths = ConcurrentHashMap.newKeySet<String>()

    for (productId in productOrder) {
        val depotJson = rawDepotJsonByProduct.getValue(productId).toTypedArray()
        // Files already written for this product are skipped on a retry.
        val writtenForProduct = ConcurrentHashMap.newKeySet<String>()
        val linkProduct = linkProductOf(productId)
        var urls = productUrlMap.getValue(linkProduct)
        // Each product gets up to three refreshes, so a fourth expiry ends the install as a
        // failure.
        var refreshesLeft = 3

        while (true) {
            if (!downloadInfo.isActive()) {
                return@withContext Result.failure(Exception("Download cancelled"))
            }
            val latch = CountDownLatch(1)
            val completionRef = AtomicReference<GOGDownloadManager.NativeGogRunCompletion>()
            // lastBytes restarts at zero for each attempt, so the first total a new run reports is
            // counted in full.
            var lastBytes = 0L
            val finished = AtomicBoolean(false)
            val listener = object : NativeGogDownload.Listener {
                override fun onBytes(totalBytes: Long) {
                    val delta = totalBytes - lastBytes
                    lastBytes = totalBytes
                    if (delta > 0) downloadInfo.updateBytesDownloaded(delta, System.currentTimeMillis())
                }

                override fun onFileWritten(path: String) {
                    writtenForProduct.add(path)
                    writtenPaths.add(path)
                    downloadInfo.setProgress(writtenPaths.size.toFloat() / totalFiles)
                }

                override fun onFinished(success: Boolean, cancelled: Boolean, linkExpiry: Boolean, error: String) {
                    // Only the first onFinished is recorded, so the latch is counted down once
                    // even if the engine reports twice.
                    if (!finished.compareAndSet(false, true)) return
                    completionRef.set(
                        GOGDownloadManager.NativeGogRunCompletion(
                            success = success,
                            cancelled = cancelled,
                            linkExpiry = linkExpiry,
                            error = error,
                        ),
                    )
                    latch.countDown()
                }
            }

            // Paths already written for this product are passed in, so an attempt after a link
            // refresh can skip them.
            val handle = GameDownloadService.downloadGogChunks(
                0,
                depotJson,
                urls.toTypedArray(),
                installDir.absolutePath,
                writtenForProduct.toTypedArray(),
                speedConfig.maxDownloads,
                speedConfig.maxDecompress,
                productId == baseProductId,
                "gog/$productId",
                listener,
            )
            // A zero handle returns null even after earlier products finished, leaving the rest to
            // the caller.
            if (handle == 0L) {
                Timber.tag("GOG").w("native GOG engine failed to start for product $productId")
                return@withContext null
            }
            try {
                // The wait is checked every 250 ms; while downloadInfo is inactive, cancellation
                // is requested again on each tick until the listener fires.
                while (!latch.await(250L, TimeUnit.MILLISECONDS)) {
                    if (!downloadInfo.isActive()) {
                        GameDownloadService.cancelGogDownload(handle)
                    }
                }
            } finally {
                // The handle is released even if the wait throws.
                GameDownloadService.releaseGogDownload(handle)
            }

            // completionRef is set before countDown, so it is normally present once the latch
            // opens; if it is absent, the caller falls back.
            val completion = completionRef.get() ?: return@withContext null
            // Cancellation is checked before success, so a run that finished after the user
            // cancelled still reports cancelled.
            if (completion.cancelled || !downloadInfo.isActive()) {
                return@withContext Result.failure(Exception("Download cancelled"))
            }
            if (completion.success) break

            if (completion.linkExpiry && refreshesLeft > 0) {
                refreshesLeft--
                Timber.tag("GOG").w("secure link for product $productId expired (${completion.error}), refreshing")
                // The refresh uses the link product, so products that share a link all see the new
                // URLs through productUrlMap.
                val refreshed = apiClient.getSecureLink(linkProduct, "/", generation)
                val refreshedUrls = refreshed.getOrNull()?.urls
                if (refreshedUrls.isNullOrEmpty()) {
                    return@withContext Result.failure(
                        refreshed.exceptionOrNull() ?: Exception("Failed to refresh secure link"),
                    )
                }
                urls = CdnRankingUtils.rankBaseUrlsByHeadProbe(refreshedUrls, Net.http, "GOG Galaxy")
                productUrlMap[linkProduct] = urls
                continue
            }

            // Failures that are not link expiries, and expiries once refreshes are used up, end
            // the whole install; an empty engine error gets a generic message.
            val error = completion.error
            return@withContext Result.failure(
                Exception(if (error.isEmpty()) "GOG download failed for product $productId" else error),
            )
        }
    }

    // Both sides go through pathKey, so a required path matches a written one even when their
    // spellings differ in ways that key ignores.
    val writtenKeys = writtenPaths.mapTo(HashSet()) { GOGManifestParser.pathKey(it) }
    val missing = requiredPaths.count { !writtenKeys.contains(GOGManifestParser.pathKey(it)) }
    if (missing > 0) {
        Timber.tag("GOG").e("Native run reported $missing pending file(s) as not written")
        return@withContext Result.failure(Exception("Download incomplete: $missing file(s) not written"))
    }

    // Support depot files land under "app/"; move them to the install root.
    val appDir = File(installDir, "app")
    if (appDir.isDirectory) {
        // For example, "app/redist/vc.exe" yields the root "redist"; only the first segment after
        // "app/" is kept.
        val supportRoots = supportDepotPaths
            .filter { it.startsWith("app/") }
            .map { it.removePrefix("app/").substringBefore('/') }
            .toSet()
        // Only top-level children of app/ whose names match a support root are moved, and any
        // other content stays in place.
        appDir.listFiles()?.forEach { child ->
            if (supportRoots.contains(child.name)) {
                if (!moveIntoPlace(child, installDir)) {
                    Timber.tag("GOG").e("Failed to relocate support path ${child.absolutePath}")
                    return@withContext Result.failure(
                        Exception("Failed to relocate support files from ${child.absolutePath}"),
                    )
                }
                // After a successful move only emptied directories remain under the child, and
                // they are deleted here.
                NativeTreeDelete.deleteTreeFast(child)
            }
        }
        // app/ is removed only when nothing is left in it, so any content that is not support
        // files keeps it.
        if (appDir.listFiles()?.isEmpty() == true) {
            appDir.delete()
        }
    }
    Result.success(Unit)
}
