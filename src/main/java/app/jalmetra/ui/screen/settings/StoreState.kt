/*
 * Holds Compose snapshot state for a theme store list: the search query, loaded StoreTheme items,
 * paging, loading and end flags, error text, strings marked as installing, and an optional target
 * filter.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeCompatTable

internal class StoreState {
    var query by mutableStateOf("")
    val items = mutableStateListOf<StoreTheme>()
    var page by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var endReached by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    /**
     * A snapshot list, so adding or removing a string recomposes readers.
     */
    val installing = mutableStateListOf<String>()
    var targetFilter by mutableStateOf<String?>(null)

    // theme compat table; null until set
    var compat by mutableStateOf<ThemeCompatTable?>(null)
}
