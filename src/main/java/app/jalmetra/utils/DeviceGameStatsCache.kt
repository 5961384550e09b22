/*
 * Keeps per-device game stats, grouped by GameSource and then by string key, in memory and as a
 * JSON string preference, and fetches new ones from DeviceGameStatsService only once the stored
 * timestamp is six hours old. refreshIfStale and getAll each call loadCache first, which reads the
 * preference once per process. A successful fetch replaces the memory copy and is saved with its
 * fetch time. The private data class mirrors the service's stats type for serialization.
 */
package app.jalmetra.utils

import app.jalmetra.PrefManager
import app.jalmetra.data.CommunityRatingDistribution
import app.jalmetra.data.GameSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import timber.log.Timber

object DeviceGameStatsCache {
    private const val TAG = "DeviceGameStatsCache"
    private const val CACHE_TTL_MS = 21_600_000L // 6h

    /**
     * ratings defaults to null, so stored JSON lacking that key still decodes.
     */
    @Serializable
    private data class DeviceGameStatsData(
        val successfulRuns: Int,
        val medianFps: Int,
        val fiveStarReviews: Int,
        val medianSessionSec: Int,
        val ratings: CommunityRatingDistribution? = null,
    )

    private fun DeviceGameStatsService.DeviceGameStats.toData() = DeviceGameStatsData(
        successfulRuns = successfulRuns,
        medianFps = medianFps,
        fiveStarReviews = fiveStarReviews,
        medianSessionSec = medianSessionSec,
        ratings = ratings,
    )

    private fun DeviceGameStatsData.toStats() = DeviceGameStatsService.DeviceGameStats(
        successfulRuns = successfulRuns,
        medianFps = medianFps,
        fiveStarReviews = fiveStarReviews,
        medianSessionSec = medianSessionSec,
        ratings = ratings,
    )

    /**
     * The outer map key on disk is the enum name; timestamp is epoch milliseconds of the fetch.
     */
    @Serializable
    private data class CachedStats(
        val stats: Map<String, Map<String, DeviceGameStatsData>>,
        val timestamp: Long,
    )

    private var inMemory = emptyMap<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>>()
    /**
     * Zero means nothing was loaded or fetched, which refreshIfStale treats as stale.
     */
    private var loadedTimestamp = 0L
    private var cacheLoaded = false

    @Synchronized
    private fun loadCache() {
        // The flag is set even after a failed decode, so a corrupt preference is not reread and
        // memory stays empty until a fetch succeeds.
        if (cacheLoaded) return
        try {
            val json = PrefManager.deviceGameStatsCache
            if (json.isNotEmpty() && json != "{}") {
                val cached = kotlinx.serialization.json.Json.decodeFromString<CachedStats>(json)
                inMemory = cached.stats.mapNotNull { (sourceStr: String, statsMap: Map<String, DeviceGameStatsData>) ->
                    val source = runCatching { GameSource.valueOf(sourceStr) }.getOrNull()
                    if (source != null) {
                        source to statsMap.mapValues { (_, v) -> v.toStats() }
                    } else {
                        null
                    }
                }.toMap()
                loadedTimestamp = cached.timestamp
                Timber.tag(TAG).d("Loaded ${inMemory.values.sumOf { it.size }} cached game stats")
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Failed to load cache from persistent storage")
        }
        cacheLoaded = true
    }

    private fun saveCache(
        stats: Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>>,
        timestamp: Long,
    ) {
        try {
            val diskStats = stats.map { (source, statsMap) ->
                source.name to statsMap.mapValues { (_, v) -> v.toData() }
            }.toMap()
            val cached = CachedStats(diskStats, timestamp)
            PrefManager.deviceGameStatsCache = kotlinx.serialization.json.Json.encodeToString(cached)
            Timber.tag(TAG).d("Saved ${stats.values.sumOf { it.size }} game stats to persistent storage")
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "Failed to save cache to persistent storage")
        }
    }

    suspend fun refreshIfStale(deviceId: String, deviceName: String, force: Boolean) {
        loadCache()
        val now = System.currentTimeMillis()
        // Loaded at 1,000,000 ms and checked at 22,000,000 gives 21,000,000, under 21,600,000, so
        // it is fresh; at 22,700,000 it is stale. force is not checked here, so a fresh cache
        // skips the fetch even when force is true.
        val isFresh = loadedTimestamp != 0L && (now - loadedTimestamp) < CACHE_TTL_MS
        if (isFresh) {
            Timber.tag(TAG).d("Cache is fresh, skipping fetch")
            return
        }

        // A null result leaves the old stats and timestamp, so the next call tries again.
        DeviceGameStatsService.fetchForDevice(deviceId, deviceName, force)?.let {
            inMemory = it
            loadedTimestamp = now
            saveCache(it, now)
        }
    }

    fun getAll(): Map<GameSource, Map<String, DeviceGameStatsService.DeviceGameStats>> {
        loadCache()
        return inMemory
    }

    fun clear() {
        // cacheLoaded stays true, so the "{}" is never reread; the zero timestamp makes the next
        // refresh fetch.
        inMemory = emptyMap()
        loadedTimestamp = 0L
        PrefManager.deviceGameStatsCache = "{}"
        Timber.tag(TAG).d("Cache cleared")
    }
}
