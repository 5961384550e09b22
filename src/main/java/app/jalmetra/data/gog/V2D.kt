package app.jalmetra.data.gog

/** v2 game data for a GOG product id. */
suspend fun v2D(id: Long) = GogRecommendationsRepository.fetchV2Game(id)
