/*
 * Builds one catalog row of the community themes list at a given index, pairing it with its
 * installed copy and with the install and delete progress flags from shared state. Focus
 * requesters live in two maps keyed by theme id and shared across rows, so a row gets back the
 * same requesters whenever it recomposes.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme

internal class CommunityThemeItem(
    private val items: List<CommunityTheme>,
    private val installedByCommunityId: Map<String, InstalledTheme>,
    private val state: CommunityState,
    private val onInstall: (CommunityTheme) -> Unit,
    private val onReport: (CommunityTheme) -> Unit,
    private val onDelete: (CommunityTheme) -> Unit,
    private val actionFocus: HashMap<String, FocusRequester>,
    private val secondaryFocus: HashMap<String, FocusRequester>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside items, so the lazy list's item count has to come from this
        // same list.
        val entry = items[index]
        // Remembered so the callbacks keep their identity across
        // recompositions for the same catalog entry.
        val installAction = remember(onInstall, entry) { CommunityThemesTabInstallAction(onInstall, entry) }
        val reportAction = remember(onReport, entry) { CommunityThemesTabReportAction(onReport, entry) }
        val deleteAction = remember(onDelete, entry) { CommunityThemesTabDeleteAction(onDelete, entry) }
        // getOrPut creates a requester the first time an id is seen and reuses it afterwards;
        // nothing here removes entries, so each map grows with every id shown.
        val primary =
            actionFocus.getOrPut(entry.id) { FocusRequester() }
        val secondary =
            secondaryFocus.getOrPut(entry.id) { FocusRequester() }
        CommunityThemeRow(
            theme = entry,
            installedTheme = installedByCommunityId[entry.id],
            installing = entry.id in state.installing,
            deleting = entry.id in state.deleting,
            onInstall = installAction,
            onReport = reportAction,
            onDelete = deleteAction,
            actionFocus = primary,
            secondaryFocus = secondary,
        )
    }
}
