package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.StoreList
import app.jalmetra.theme.ThemeManager

/** Fetches one store page for [query]. */
suspend fun loadStorePage(query: String, nextPage: Int): Result<StoreList> =
    ThemeManager.storeList(query, nextPage)
