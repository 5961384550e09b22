package app.jalmetra.data.gog

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Build the GOG recommendations list for the user's owned games.
 *
 * Pipeline: resolve the user's owned set → pick seeds for the day → fetch each seed's
 * recommendations in parallel → exclude anything the user already owns → aggregate
 * weighted by seed → sort by score → cap → allow gate.
 *
 * The result is cached for the current day seed for up to 24 hours unless a refresh is forced.
 */
suspend fun getRecommendations(
    forceRefresh: Boolean,
    context: Context,
    owned: List<OwnedGameRef>,
    daySeed: Long,
    userId: String,
): List<GogRecCard> {
    if (!forceRefresh) {
        val cached = GogRecommendationsRepository.cache
        if (cached != null &&
            GogRecommendationsRepository.cacheDay == daySeed &&
            System.currentTimeMillis() - GogRecommendationsRepository.cacheAt in 0..86_400_000L
        ) {
            return cached
        }
    }

    val acMap = GogMapRepository.getMap(context) ?: return emptyList()
    val seeds = GogRecommendationsRepository.selectSeeds(acMap, owned, daySeed)
    if (seeds.isEmpty()) return emptyList()

    val ownedGogIds = owned.mapNotNull { ref -> GogRecommendationsRepository.resolveGogId(acMap, ref) }.toHashSet()
    val ownedTitles = owned.asSequence()
        .map { GogMapRepository.normalizeTitle(it.displayName) }
        .filter { it.isNotBlank() }
        .toHashSet()

    // If any seed fetch throws, coroutineScope cancels the others and rethrows, so nothing is
    // cached.
    val perSeed = coroutineScope {
        seeds.map { seed -> async { seed to fetchSeedRecommendations(seed.gogId, userId) } }.awaitAll()
    }

    // Exclude owned (by id or normalized title), then aggregate by product id.
    val aggregates = HashMap<Long, GogRecommendationsRepository.Aggregate>()
    for ((seed, products) in perSeed) {
        for (product in products) {
            val details = product.details ?: continue
            if (!details.isAvailable() || details.storeUrl.isBlank()) continue
            if (product.productId.toString() in ownedGogIds) continue
            if (GogMapRepository.normalizeTitle(details.title) in ownedTitles) continue
            val agg = aggregates.getOrPut(product.productId) { GogRecommendationsRepository.Aggregate(product) }
            // Scores add across seeds: weights 1.0 and 0.5 with rating 4 give 6.0.
            agg.score += seed.weight * product.rating
            if (!agg.seeds.containsKey(seed.name)) agg.seeds[seed.name] = seed.iconUrl
        }
    }

    // The cap applies before the allow filter, so fewer than 200 cards may come back.
    val cards = aggregates.values
        .sortedByDescending { it.score }
        .map { it.toCard() }
        .take(200)

    val allowed = allowed(cards)
    // Keep only cards that some loaded allow set contains; a missing set allows nothing.
    val filtered = cards.filter { card ->
        allowed.any { set -> set != null && card.productId in set }
    }

    // Only memo complete results.
    if (allowed.all { it != null }) {
        GogRecommendationsRepository.cache = filtered
        GogRecommendationsRepository.cacheAt = System.currentTimeMillis()
        GogRecommendationsRepository.cacheDay = daySeed
    }
    return filtered
}
