package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The store facts of a recommended product, as the recommendations answer gives them. */
@Serializable
data class GogRecDetails(
    val title: String = "",
    @SerialName("store_url") val storeUrl: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    /** False for products the store no longer sells (delisted or not yet released). */
    val available: Boolean = true,
) {
    fun isAvailable(): Boolean = available
}

/** The price of a recommended product, ready to show ("$9.99"). */
@Serializable
data class GogRecPricing(
    val price: String = "",
)

/** A developer, publisher or tag as the v2 game data names it. */
@Serializable
data class GogNamedRef(
    val name: String = "",
)

/** One strategy's answer (similar, bought together ...) for one seed game. */
typealias ProductsResponse = GogRecResponse

/**
 * A game the user owns, by whichever store ids it has, weighed by how much and how lately it was
 * played. It seeds the recommendations.
 */
data class OwnedGameRef(
    val displayName: String,
    val steamAppId: Int? = null,
    val gogId: String? = null,
    val epicNamespace: String? = null,
    val playtimeMinutes: Number = 0,
    val lastPlayedMs: Long = 0,
    val iconUrl: String? = null,
)

/**
 * A recommended product ready to show: its store facts, its summed [score] and the owned games
 * ([seeds], name to icon) it was recommended for.
 */
data class GogRecCard(
    val productId: Long,
    val title: String,
    val storeUrl: String,
    val imageUrl: String,
    val price: String?,
    val score: Double,
    val seeds: Map<String, String?>,
)

/** The day's hero pick: one recommended product with its cover and background. */
data class RecommendedGame(
    val productId: Long,
    val title: String,
    val storeUrl: String,
    val coverUrl: String,
    val backgroundUrl: String,
    val price: String?,
)
