package app.jalmetra.data.gog

/** Average review rating for a GOG product id. */
suspend fun ratingD(id: Long) = GogRecommendationsRepository.fetchAverageRating(id)
