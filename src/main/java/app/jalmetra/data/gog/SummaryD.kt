package app.jalmetra.data.gog

/** GamesDB summary for a GOG product id. */
suspend fun summaryD(id: Long) = GogRecommendationsRepository.fetchGamesdbSummary(id)
