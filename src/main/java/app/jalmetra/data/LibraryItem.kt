package app.jalmetra.data

/**
 * One entry of the library shelf: an owned game of any source, or a store recommendation shown
 * among them ([isRecommended]; [isRecTeaser] for the placeholder card that stands in for one).
 */
data class LibraryItem(
    val appId: String = "",
    val name: String = "",
    val gameSource: GameSource = GameSource.STEAM,
    val isInstalled: Boolean = false,
    val isRecommended: Boolean = false,
    val isRecTeaser: Boolean = false,
    /** Display price of a recommendation, shown only on store cards ([recStoreCard]). */
    val recPrice: String? = null,
    val recStoreCard: Boolean = false,
    /** Where a recommendation came from; "hero" marks the daily hero slot. */
    val recSource: String? = null,
) {
    /** The store's numeric id inside [appId] ("STEAM_440" gives 440), or 0 when it has none. */
    val gameId: Int get() = gameSource.idOf(appId).toIntOrNull() ?: 0
}
