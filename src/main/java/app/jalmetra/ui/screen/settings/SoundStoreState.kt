/*
 * Holds observable Compose state for a searchable, paged list of StoreTheme items, with loading,
 * error and end-of-list flags; any write recomposes the composables that read the changed
 * property.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.StoreTheme

internal class SoundStoreState {
    var query by mutableStateOf("")
    val items = mutableStateListOf<StoreTheme>()
    var page by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var endReached by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    /**
     * Kept in a snapshot list, so adding or removing a string also recomposes readers.
     */
    val installing = mutableStateListOf<String>()
}
