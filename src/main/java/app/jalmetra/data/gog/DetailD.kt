package app.jalmetra.data.gog

/** Product detail for a GOG product id. */
suspend fun detailD(id: Long) = GogRecommendationsRepository.fetchProductDetail(id)
