/*
 * Fetches one strategy for a seed's gogId and pairs the seed with the nullable response.
 */
package app.jalmetra.data.gog

internal suspend fun getSeedStrategy(
    seed: GogRecommendationsRepository.Seed,
    strategy: String,
    userId: String,
): Pair<GogRecommendationsRepository.Seed, ProductsResponse?> =
    seed to GogRecommendationsRepository.fetchStrategy(strategy, seed.gogId, userId)
