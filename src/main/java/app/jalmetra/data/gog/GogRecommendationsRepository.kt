package app.jalmetra.data.gog

import app.jalmetra.api.JalmeTraApi
import app.jalmetra.utils.Net
import app.jalmetra.utils.executeCancellable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import timber.log.Timber

/**
 * The GOG store's answers that the recommendations are built from: each seed game's
 * recommendations by strategy, product details, ratings and the adult-content gate, plus the
 * Steam store's media for a title. Every host is read through [url], so the system property
 * [GOG_URL_PROPERTY] points all of them at one server (the stand-in on this machine).
 */
object GogRecommendationsRepository {
    /** The system property that replaces every GOG (and Steam store) host, e.g. `http://127.0.0.1:8080`. */
    const val GOG_URL_PROPERTY = "jalmetra.gog.url"

    /** The strategies asked for each seed game. */
    val STRATEGIES = listOf("similar", "bought_together")

    /** Ratings by product id, scaled to 0..100; -1 marks a product known to have none. */
    val ratingCache: MutableMap<Long, Int> = ConcurrentHashMap()

    /** The last complete recommendations, for [cacheDay], made at [cacheAt] (epoch ms). */
    @Volatile var cache: List<GogRecCard>? = null
    @Volatile var cacheAt: Long = 0L
    @Volatile var cacheDay: Long = 0L

    /** An owned game the recommendations start from, weighed by [weight]. */
    data class Seed(val gogId: String, val weight: Double, val name: String, val iconUrl: String?)

    /** A product's running score over the seeds that recommended it. */
    class Aggregate(val product: GogRecProduct) {
        var score: Double = 0.0
        val seeds: MutableMap<String, String?> = LinkedHashMap()

        fun toCard(): GogRecCard {
            val details = product.details ?: GogRecDetails()
            return GogRecCard(
                productId = product.productId,
                title = details.title,
                storeUrl = details.storeUrl,
                imageUrl = details.imageUrl,
                price = product.pricing?.price?.takeIf { it.isNotBlank() },
                score = score,
                seeds = seeds.toMap(),
            )
        }
    }

    /** The seed weights, from the best candidate down. */
    private val SEED_WEIGHTS = listOf(1.0, 0.8, 0.6, 0.5, 0.4)

    /**
     * Up to five owned games that GOG knows, picked for the day: the most lately played of the
     * twenty most played and most lately played ones, rotated by [daySeed] so that the seeds
     * change from one day to the next.
     */
    fun selectSeeds(map: GogMap, owned: List<OwnedGameRef>, daySeed: Long): List<Seed> {
        val known = owned.mapNotNull { ref -> resolveGogId(map, ref)?.let { it to ref } }
            .distinctBy { it.first }
            .sortedWith(compareByDescending<Pair<String, OwnedGameRef>> { it.second.lastPlayedMs }
                .thenByDescending { it.second.playtimeMinutes.toLong() })
            .take(20)
        if (known.isEmpty()) return emptyList()
        val start = daySeed.mod(known.size.toLong()).toInt()
        val picked = (known.indices).map { known[(start + it) % known.size] }.take(SEED_WEIGHTS.size)
        return picked.mapIndexed { i, (gogId, ref) -> Seed(gogId, SEED_WEIGHTS[i], ref.displayName, ref.iconUrl) }
    }

    /** The GOG product id of [ref]: its own, else through its Steam app id or its title in [map]. */
    fun resolveGogId(map: GogMap, ref: OwnedGameRef): String? =
        ref.gogId?.takeIf { it.isNotBlank() }
            ?: ref.steamAppId?.let { map.steam[it.toString()] }
            ?: map.titles[GogMapRepository.normalizeTitle(ref.displayName)]

    suspend fun fetchStrategy(strategy: String, gogId: String, userId: String): ProductsResponse? =
        get<GogRecResponse>(
            url(RECOMMENDATIONS_HOST, "v1/recommendations/$strategy/$gogId")
                .newBuilder().apply { if (userId.isNotBlank()) addQueryParameter("user_id", userId) }.build().toString(),
        )

    /** Of [ids], those the store does not mark as adult content; empty when the store cannot say. */
    suspend fun fetchNonAdultIds(ids: List<Long>): Set<Long> {
        val url = url(API_HOST, "products").newBuilder().addQueryParameter("ids", ids.joinToString(",")).build()
        val products = get<List<GogContentFlags>>(url.toString()) ?: throw IllegalStateException("no product flags")
        return products.filter { !it.adult }.map { it.id }.toSet()
    }

    suspend fun fetchProductDetail(id: Long): GogProductDetail? =
        get(url(API_HOST, "products/$id").newBuilder().addQueryParameter("expand", "screenshots,videos,description").build().toString())

    suspend fun fetchAverageRating(id: Long): GogRating? = get(url(REVIEWS_HOST, "v1/products/$id/averageRating").toString())

    suspend fun fetchV2Game(id: Long): GogV2Game? = get(url(API_HOST, "v2/games/$id").toString())

    suspend fun fetchGamesdbSummary(id: Long): GamesDbSummary? =
        get(url(GAMESDB_HOST, "platforms/gog/external_releases/$id").toString())

    /** The screenshots and trailers that the Steam store shows for the game titled [title]. */
    suspend fun fetchSteamMedia(id: Long, title: String): SteamMedia? {
        val search = url(STEAM_STORE_HOST, "api/storesearch/").newBuilder()
            .addQueryParameter("term", title).addQueryParameter("cc", "us").build()
        val appId = get<SteamSearchResponse>(search.toString())?.items
            ?.firstOrNull { GogMapRepository.normalizeTitle(it.name) == GogMapRepository.normalizeTitle(title) }?.id
            ?: return null
        val details = url(STEAM_STORE_HOST, "api/appdetails").newBuilder()
            .addQueryParameter("appids", appId.toString()).build()
        val data = get<JsonObject>(details.toString())?.get(appId.toString())?.jsonObject?.get("data") ?: return null
        Timber.d("GOG product %d: Steam media of app %d", id, appId)
        return JSON.decodeFromJsonElement<SteamMedia>(data)
    }

    /** The day's hero pick [id] with its cover and background; null when the store does not answer. */
    suspend fun getRecommendedGame(id: String): RecommendedGame? {
        val product = id.toLongOrNull()?.let { fetchProductDetail(it) } ?: return null
        val card = cache?.firstOrNull { it.productId == product.id }
        return RecommendedGame(
            productId = product.id,
            title = product.title,
            storeUrl = card?.storeUrl ?: product.links?.productCard.orEmpty(),
            coverUrl = card?.imageUrl ?: product.images?.background.orEmpty(),
            backgroundUrl = product.images?.background.orEmpty(),
            price = card?.price,
        )
    }

    private const val RECOMMENDATIONS_HOST = "https://recommendations-api.gog.com"
    private const val API_HOST = "https://api.gog.com"
    private const val REVIEWS_HOST = "https://reviews.gog.com"
    private const val GAMESDB_HOST = "https://gamesdb.gog.com"
    private const val STEAM_STORE_HOST = "https://store.steampowered.com"

    internal val JSON = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /** [path] on [host], or on the server that [GOG_URL_PROPERTY] names when a run sets one. */
    private fun url(host: String, path: String) = "${JalmeTraApi.serverUrl(GOG_URL_PROPERTY, host)}/$path".toHttpUrl()

    /** The body of a GET of [url] decoded as [T]; null for a status other than 2xx. */
    internal suspend inline fun <reified T> get(url: String): T? {
        val request = Request.Builder().url(url).get().build()
        val body = Net.http.newCall(request).executeCancellable { response ->
            if (response.isSuccessful) response.body?.string() else null.also { Timber.w("GOG: %d from %s", response.code, url) }
        } ?: return null
        return JSON.decodeFromString<T>(body)
    }
}

/** What the products listing says of a product's content. */
@Serializable
data class GogContentFlags(val id: Long = 0L, @SerialName("is_adult") val adult: Boolean = false)

/** A product's average review rating, 0..5. */
@Serializable
data class GogRating(val value: Double = 0.0)

/** A product's links on the store. */
@Serializable
data class GogProductLinks(@SerialName("product_card") val productCard: String = "")

/** A product's store page facts: its images, screenshots and trailers. */
@Serializable
data class GogProductDetail(
    val id: Long = 0L,
    val title: String = "",
    val images: GogProductImages? = null,
    val links: GogProductLinks? = null,
    val screenshots: List<GogProductScreenshot> = emptyList(),
    val videos: List<GogProductVideo> = emptyList(),
)

/** The v2 game data of a product: its developers and tags. */
@Serializable
data class GogV2Game(@SerialName("_embedded") val embedded: GogV2Embedded = GogV2Embedded())

/** GamesDB's summary of a game, by locale ("*" for any). */
@Serializable
data class GamesDbSummary(val summary: Map<String, String> = emptyMap())

/** The Steam store's screenshots and trailers of a game. */
@Serializable
data class SteamMedia(
    val screenshots: List<SteamScreenshot> = emptyList(),
    val movies: List<SteamMovie> = emptyList(),
)
