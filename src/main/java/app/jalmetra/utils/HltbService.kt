package app.jalmetra.utils

import app.jalmetra.api.JalmeTraApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal val JSON_MEDIA_TYPE = "application/json".toMediaType()

/** Shared key normalization for the persistent HowLongToBeat caches. */
internal fun normalizedKey(name: String): String =
    name.lowercase().replace(NON_ALPHANUMERIC, " ").replace(WHITESPACE, " ").trim()

/**
 * Each non-letter, non-digit becomes a space, so "Half-Life: Alyx" keys as "half life alyx".
 */
private val NON_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]")
private val WHITESPACE = Regex("\\s+")

/**
 * How long a game takes to beat, from HowLongToBeat's search, kept in [HltbCache]. Its address is
 * read through the system property [HLTB_URL_PROPERTY], so a run can point it at a stand-in.
 */
object HltbService {
    const val HLTB_URL_PROPERTY = "jalmetra.hltb.url"

    /** Hours to beat the main story, with the extras, and everything; 0 when unknown. */
    @Serializable
    data class Stats(val main: Float = 0f, val mainExtra: Float = 0f, val completionist: Float = 0f)

    @Serializable
    private data class Game(
        @SerialName("game_name") val name: String = "",
        @SerialName("comp_main") val main: Long = 0,
        @SerialName("comp_plus") val plus: Long = 0,
        @SerialName("comp_100") val all: Long = 0,
    )

    @Serializable
    private data class Answer(val data: List<Game> = emptyList())

    private val JSON = Json { ignoreUnknownKeys = true }

    /** [name]'s times: the cached ones, else the search's entry of the same name; null when none is found. */
    suspend fun stats(name: String): Stats? {
        HltbCache.get(name)?.let { return it }
        val base = JalmeTraApi.serverUrl(HLTB_URL_PROPERTY, "https://howlongtobeat.com")
        val body = buildJsonObject {
            put("searchType", "games")
            put("searchTerms", buildJsonArray { normalizedKey(name).split(' ').forEach { add(it) } })
        }.toString()
        val request = Request.Builder().url("$base/api/search").post(body.toRequestBody(JSON_MEDIA_TYPE)).build()
        val text = runCatching {
            Net.http.newCall(request).executeCancellable { if (it.isSuccessful) it.body?.string() else null }
        }.getOrNull() ?: return null
        val game = runCatching { JSON.decodeFromString<Answer>(text) }.getOrNull()?.data
            ?.firstOrNull { normalizedKey(it.name) == normalizedKey(name) } ?: return null
        // The search gives seconds.
        return Stats(game.main / 3600f, game.plus / 3600f, game.all / 3600f).also { HltbCache.put(name, it) }
    }
}
