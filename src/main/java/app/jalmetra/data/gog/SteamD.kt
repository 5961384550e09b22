package app.jalmetra.data.gog

/** Steam media for a GOG product, looked up by id and the card's title. */
suspend fun steamD(id: Long, card: GogRecCard) = GogRecommendationsRepository.fetchSteamMedia(id, card.title)
