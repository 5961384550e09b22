package app.jalmetra.utils

import app.jalmetra.api.JalmeTraApi
import app.jalmetra.data.CommunityRatingDistribution
import app.jalmetra.data.GameSource
import kotlinx.serialization.json.Json
import org.json.JSONObject
import timber.log.Timber

/**
 * The community's stats of the games run on devices like this one, from the app's web API: per
 * store and store id, the successful runs, the typical frame rate and session, and the reviews.
 */
object DeviceGameStatsService {
    data class DeviceGameStats(
        val successfulRuns: Int,
        val medianFps: Int,
        val fiveStarReviews: Int,
        val medianSessionSec: Int,
        val ratings: CommunityRatingDistribution? = null,
    )

    @kotlinx.serialization.Serializable
    private data class Row(
        val successfulRuns: Int = 0,
        val medianFps: Int = 0,
        val fiveStarReviews: Int = 0,
        val medianSessionSec: Int = 0,
        val ratings: CommunityRatingDistribution? = null,
    )

    private val JSON = Json { ignoreUnknownKeys = true }

    /**
     * The stats for [deviceId] ([deviceName] tells the server which hardware), by store and store
     * id; [force] asks the server to skip its own cache. Null when the server cannot be reached
     * or answers with an error; stores the app does not know are left out.
     */
    suspend fun fetchForDevice(
        deviceId: String,
        deviceName: String,
        force: Boolean,
    ): Map<GameSource, Map<String, DeviceGameStats>>? = runCatching {
        val body = JSONObject().put("device_id", deviceId).put("device_name", deviceName).put("force", force)
        val request = JalmeTraApi.buildPostRequest("${JalmeTraApi.BASE_URL}/device/game-stats", body)
        val text = JalmeTraApi.httpClient.newCall(request).executeCancellable { response ->
            if (response.isSuccessful) response.body?.string() else null
        } ?: return@runCatching null
        JSON.decodeFromString<Map<String, Map<String, Row>>>(text).mapNotNull { (source, rows) ->
            val gameSource = GameSource.entries.firstOrNull { it.name == source } ?: return@mapNotNull null
            gameSource to rows.mapValues { (_, r) ->
                DeviceGameStats(r.successfulRuns, r.medianFps, r.fiveStarReviews, r.medianSessionSec, r.ratings)
            }
        }.toMap()
    }.onFailure { Timber.w(it, "Device game stats: fetch failed") }.getOrNull()
}
