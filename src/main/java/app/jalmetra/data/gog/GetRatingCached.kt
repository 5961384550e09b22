package app.jalmetra.data.gog

private suspend fun getRatingCached(productId: Long): Int? {
    // -1 in the cache marks a product known to have no rating
    GogRecommendationsRepository.ratingCache[productId]?.let { return it.takeIf { v -> v != -1 } }
    val rating = GogRecommendationsRepository.fetchAverageRating(productId)
    // The average is scaled by 20 and rounded, e.g. 4.3 becomes 86.
    val eval = rating?.let { Math.round(it.value * 20).toInt() }
    // Misses are cached as -1, so unrated products aren't fetched again.
    GogRecommendationsRepository.ratingCache[productId] = eval ?: -1
    return eval
}
