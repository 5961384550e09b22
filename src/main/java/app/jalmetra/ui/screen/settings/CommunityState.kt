/*
 * Keeps the community list's search, sort, paging, loading and error state in Compose snapshot
 * state, so composables that read these values recompose when they change.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.theme.CommunitySort
import app.jalmetra.theme.CommunityTheme
import kotlinx.coroutines.Job

/** Observable UI state for the community list. */
class CommunityState {
    var query by mutableStateOf("")
    var sort by mutableStateOf(CommunitySort.POPULAR)
    var mineOnly by mutableStateOf(false)
    /**
     * Observable list: adding or removing entries notifies readers without reassigning the
     * property.
     */
    val items = mutableStateListOf<CommunityTheme>()
    var page by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var hasMore by mutableStateOf(false)
    var loaded by mutableStateOf(false)
    val installing = mutableStateListOf<String>()
    val deleting = mutableStateListOf<String>()
    var focusRow by mutableStateOf<String?>(null)

    /**
     * A plain field, not snapshot state, so replacing the job triggers no recomposition.
     */
    var job: Job? = null
}
