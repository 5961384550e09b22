/*
 * Fetches every strategy for every seed concurrently and returns the seed-response pairs ordered
 * by seed, then by STRATEGIES order, once all have finished.
 */
package app.jalmetra.data.gog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun getPerSeedStrategies(
    seeds: List<GogRecommendationsRepository.Seed>,
    userId: String,
): List<Pair<GogRecommendationsRepository.Seed, ProductsResponse?>> = coroutineScope {
    seeds.flatMap { seed ->
        GogRecommendationsRepository.STRATEGIES.map { strategy -> async { getSeedStrategy(seed, strategy, userId) } }
    }.awaitAll()
}
