package app.jalmetra.data.gog

import android.content.Context
import app.jalmetra.api.JalmeTraApi
import java.io.File
import java.text.Normalizer
import kotlinx.serialization.Serializable
import timber.log.Timber

/**
 * Which GOG product a game of another store is: by Steam app id and by normalized title. The
 * app's web API serves the map; a copy is kept in the cache folder and used for a day.
 */
@Serializable
data class GogMap(
    val steam: Map<String, String> = emptyMap(),
    val titles: Map<String, String> = emptyMap(),
)

object GogMapRepository {
    private const val MAX_AGE_MS = 86_400_000L

    @Volatile
    private var memory: GogMap? = null

    /** The map, fresh from the server when the kept copy is a day old; null when neither can be had. */
    suspend fun getMap(context: Context): GogMap? {
        val file = File(context.cacheDir, "gog_map.json")
        val fresh = file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE_MS
        memory?.takeIf { fresh }?.let { return it }
        if (!fresh) {
            val body = runCatching {
                GogRecommendationsRepository.get<GogMap>("${JalmeTraApi.BASE_URL}/gog/map")
            }.onFailure { Timber.w(it, "GOG map: fetch failed") }.getOrNull()
            if (body != null) {
                file.writeText(GogRecommendationsRepository.JSON.encodeToString(GogMap.serializer(), body))
                memory = body
                return body
            }
        }
        return runCatching { GogRecommendationsRepository.JSON.decodeFromString<GogMap>(file.readText()) }
            .getOrNull()?.also { memory = it }
    }

    /**
     * A title as the store lists compare it: accents, trademark signs and punctuation dropped,
     * lower case, single spaces ("The Witcher® 3: Wild Hunt" gives "the witcher 3 wild hunt").
     */
    fun normalizeTitle(title: String): String =
        Normalizer.normalize(title, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[™®©]"), "")
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}

/** A seed game's recommendations over every strategy; a strategy that fails adds nothing. */
suspend fun fetchSeedRecommendations(gogId: String, userId: String): List<GogRecProduct> =
    GogRecommendationsRepository.STRATEGIES.flatMap { strategy ->
        GogRecommendationsRepository.fetchStrategy(strategy, gogId, userId)?.products.orEmpty()
    }

/**
 * The adult-content gate over [cards], one set of allowed ids per chunk of 48 in chunk order; a
 * chunk whose answer failed is null, so nothing in it passes and the result is not kept.
 */
suspend fun allowed(cards: List<GogRecCard>): List<Set<Long>?> =
    cards.map { it.productId }.chunked(48).map { chunk ->
        runCatching { fetchAllowedChunk(chunk) }.onFailure { Timber.w(it, "GOG: allow gate failed") }.getOrNull()
    }
