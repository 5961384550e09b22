/*
 * Renders the theme manager dialog's body: a row of four tabs and, below it, the content for
 * whichever tab is selected. The class owns no state of its own; every field is a state holder,
 * launcher, scope or flag supplied by the caller. User actions in the tabs only write into those
 * shared holders (dialog targets, pending picks, expanded and updating ids), open a system picker,
 * or start a load or install helper on the shared scope. Selection lives in `tab`, and switching
 * tabs simply recomposes the `when` branch for the new value.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeOption
import app.jalmetra.ui.component.FocusOnOpen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All dialog targets are MutableState holders shared with the caller, so assigning one here is the
 * whole effect of a click. `signedIn` is a plain Boolean captured at construction, so it only
 * changes when a new instance is built.
 */
internal class ThemeManagerDialogTabsContent(
    private val expanded: SnapshotStateList<String>,
    private val updating: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val zipLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val folderLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val starterLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val signedIn: Boolean,
    private val themes: State<List<InstalledTheme>>,
    private val fontLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val imageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val community: CommunityState,
    private val store: StoreState,
    private val dialogHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    private val tab: androidx.compose.runtime.MutableState<ThemeTab>,
    private val themesListed: State<Boolean>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val scrollTo: androidx.compose.runtime.MutableState<String?>,
    private val focusRow: androidx.compose.runtime.MutableState<String?>,
    private val newThemeOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val renameTarget: androidx.compose.runtime.MutableState<InstalledTheme?>,
    private val snackbarHostState: SnackbarHostState,
    private val deleteTarget: androidx.compose.runtime.MutableState<InstalledTheme?>,
    private val shareBlocked: androidx.compose.runtime.MutableState<Boolean>,
    private val shareTarget: androidx.compose.runtime.MutableState<InstalledTheme?>,
    private val afterSignIn: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    private val signInNeeded: androidx.compose.runtime.MutableState<Boolean>,
    private val colorTarget: androidx.compose.runtime.MutableState<Pair<String, ThemeOption.Color>?>,
    private val pendingFont: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val pendingImage: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val reportTarget: androidx.compose.runtime.MutableState<CommunityTheme?>,
    private val communityDeleteTarget: androidx.compose.runtime.MutableState<CommunityTheme?>,
    private val sharePickerOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Declared as an operator so an instance can be called like a composable function with the
    // scaffold's inner padding; every read of a `.value` below subscribes this composition to that
    // state.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Remembered so the same requester survives recompositions; it is attached to the
            // Installed tab, so that tab is where focus lands.
            val focusRequester = remember { FocusRequester() }
            FocusOnOpen(focusRequester)
            // Track whether the dialog window has focus (touch mode counts as
            // focused) and re-request focus whenever the window regains it.
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            // Input mode is read when the effect runs but is not a key, so a change of input mode
            // alone does not rerun the effect; only a window focus change does.
            val inputModeManager = LocalInputModeManager.current
            // Keyed on window focus, so the effect restarts each time focus is gained or lost.
            LaunchedEffect(windowFocused) {
                // In touch mode the dialog counts as focused even when the window is not, e.g.
                // windowFocused false with touch input still yields true.
                dialogHasFocus.value = windowFocused || inputModeManager.inputMode == InputMode.Touch
                // Focus is re-requested only on regaining the window, not on losing it.
                if (windowFocused) focusRequester.requestFocus()
            }

            // The index comes from the enum ordinal, so the Tab calls below must stay in ThemeTab
            // declaration order; if SOUNDS were not the fourth constant, the highlight would sit
            // under the wrong tab.
            TabRow(
                selectedTabIndex = tab.value.ordinal,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only this tab carries the focus requester, so the first tab is the one that
                // takes focus on open and on window refocus.
                Tab(
                    selected = tab.value == ThemeTab.INSTALLED,
                    onClick = { tab.value = ThemeTab.INSTALLED },
                    modifier = Modifier.focusRequester(focusRequester),
                    text = { Text(text = stringResource(R.string.maintenance_tasks_installed)) },
                )
                Tab(
                    selected = tab.value == ThemeTab.COMMUNITY,
                    onClick = { tab.value = ThemeTab.COMMUNITY },
                    text = { Text(text = stringResource(R.string.maintenance_tasks_community)) },
                )
                Tab(
                    selected = tab.value == ThemeTab.STEAM_DECK,
                    onClick = { tab.value = ThemeTab.STEAM_DECK },
                    text = { Text(text = stringResource(R.string.maintenance_tasks_steam_deck)) },
                )
                Tab(
                    selected = tab.value == ThemeTab.SOUNDS,
                    onClick = { tab.value = ThemeTab.SOUNDS },
                    text = { Text(text = stringResource(R.string.maintenance_tasks_sounds)) },
                )
            }

            // Exactly one tab body is composed at a time; the others leave composition when the
            // selection changes.
            when (tab.value) {
                // Scrolling and focusing are a two-step handoff: once the list scrolls to
                // `scrollTo`, that id moves into `focusRow` and `scrollTo` is cleared, and after
                // the row takes focus `focusRow` is cleared too. Each install entry point sets the
                // service's importing flag before opening its picker. The zip picker accepts
                // several zip MIME types plus generic octet-stream. The folder picker opens with
                // no start location. The starter picker is launched with a suggested file name.
                // Toggling an id adds it to `expanded` when absent and removes it when present.
                ThemeTab.INSTALLED -> InstalledThemesTab(
                    rows = themes.value,
                    themesListed = themesListed.value,
                    busy = busy.value,
                    expanded = expanded,
                    updating = updating,
                    scrollToId = scrollTo.value,
                    onScrolled = {
                        focusRow.value = scrollTo.value
                        scrollTo.value = null
                    },
                    focusOnRow = focusRow.value,
                    onFocused = { focusRow.value = null },
                    onCreateNew = { newThemeOpen.value = true },
                    onRename = { renameTarget.value = it },
                    onUpdate = { updateTheme(updating, scope, snackbarHostState, ctx, it) },
                    onInstallZip = {
                        SteamService.setImporting(true)
                        zipLauncher.launch(
                            arrayOf(
                                "application/zip",
                                "application/x-zip-compressed",
                                "application/x-zip",
                                "application/octet-stream",
                            ),
                        )
                    },
                    onInstallFolder = {
                        SteamService.setImporting(true)
                        folderLauncher.launch(null)
                    },
                    onInstallStarter = {
                        SteamService.setImporting(true)
                        starterLauncher.launch("jalmetra-starter-theme.zip")
                    },
                    onToggle = { id ->
                        if (id in expanded) expanded.remove(id) else expanded.add(id)
                    },
                    onAction = { runAction(scope, it) },
                    onDelete = { deleteTarget.value = it },
                    onShare = { startShare(shareBlocked, shareTarget, signedIn, afterSignIn, signInNeeded, it) },
                    onPickColor = { id, option -> colorTarget.value = id to option },
                    onPickFile = { id, key ->
                        SteamService.setImporting(true)
                        // Font options get the font picker, everything else an image.
                        val theme = themes.value.firstOrNull { it.id == id }
                        val isFont = theme?.options?.any { it.key == key && it is ThemeOption.Font } == true
                        if (isFont) {
                            // The theme id and option key are stored before the picker opens,
                            // pairing the pick with the option it is for.
                            pendingFont.value = id to key
                            // Any file type is allowed for fonts.
                            fontLauncher.launch(arrayOf("*/*"))
                        } else {
                            // Also reached when the id matches no installed theme or the key
                            // matches no Font option, because the null-safe check then compares
                            // null to true and yields false.
                            pendingImage.value = id to key
                            // Only image MIME types are offered here.
                            imageLauncher.launch(arrayOf("image/*"))
                        }
                    },
                )
                // Only themes flagged as community-installed with a non-null community id are
                // mapped; if two themes share an id, toMap keeps the later one.
                ThemeTab.COMMUNITY -> {
                    // Map community id -> our linked installed theme.
                    val installedByCommunity = themes.value
                        .filter { it.communityInstalled }
                        .mapNotNull { t -> t.communityId?.let { it to t } }
                        .toMap()
                    // Search and sort or mine changes reload from scratch; retry keeps the current
                    // items; load-more restarts only when nothing is loaded yet, e.g. an empty
                    // list after a failed first page.
                    CommunityThemesTab(
                        state = community,
                        installedByCommunityId = installedByCommunity,
                        showMine = signedIn,
                        onSearch = { loadCommunity(community, scope, ctx, reset = true) },
                        onSortChange = {
                            if (it != community.sort) {
                                // The new sort is stored before reloading, so the reload sees it;
                                // choosing the already-active sort does nothing.
                                community.sort = it
                                // A reset reload, so pages fetched under the old sort are not
                                // appended to.
                                loadCommunity(community, scope, ctx, reset = true)
                            }
                        },
                        onMineToggle = {
                            requireSignIn(signedIn, afterSignIn, signInNeeded) {
                                // The toggle and reload run only inside the sign-in guard, so a
                                // signed-out user cannot flip the filter here.
                                community.mineOnly = !community.mineOnly
                                // Reloads from scratch so the list reflects the new mine-only
                                // setting.
                                loadCommunity(community, scope, ctx, reset = true)
                            }
                        },
                        onRetry = { loadCommunity(community, scope, ctx, reset = false) },
                        onLoadMore = {
                            loadCommunity(community, scope, ctx, reset = community.items.isEmpty())
                        },
                        onInstall = { ct ->
                            installFromCommunity(community, scope, snackbarHostState, ctx, ct)
                        },
                        onReport = { ct ->
                            requireSignIn(signedIn, afterSignIn, signInNeeded) { reportTarget.value = ct }
                        },
                        onDelete = { ct -> communityDeleteTarget.value = ct },
                        onShareTheme = { sharePickerOpen.value = true },
                    )
                }
                // Store themes are matched to installed ones by name, not by id.
                ThemeTab.STEAM_DECK -> {
                    // Custom themes are left out, and names are lowercased so "Nord" and "nord"
                    // match; associateBy keeps the last theme when two lowercased names collide.
                    val installedByName = themes.value
                        .filter { !it.custom }
                        .associateBy { it.name.lowercase() }
                    // Refresh reloads from scratch, retry keeps existing items, and load-more
                    // resets only when the store list is empty. Updates share the same `updating`
                    // list as the Installed tab.
                    BrowseThemesTab(
                        store = store,
                        installedByName = installedByName,
                        updating = updating,
                        onRefresh = { loadStore(store, scope, reset = true) },
                        onRetry = { loadStore(store, scope, reset = false) },
                        onLoadMore = { loadStore(store, scope, reset = store.items.isEmpty()) },
                        onInstall = { st ->
                            installFromStore(store, scope, snackbarHostState, ctx, st)
                        },
                        onUpdate = { themeName ->
                            updateTheme(updating, scope, snackbarHostState, ctx, themeName)
                        },
                    )
                }
                // Installing a sound here only shows a snackbar with its name, launched on the
                // shared scope because showSnackbar suspends.
                ThemeTab.SOUNDS -> {
                    // Nothing else from this class is passed to the sounds tab.
                    ThemeSoundsTab(
                        onInstall = { name ->
                            scope.launch { snackbarHostState.showSnackbar(name) }
                        },
                    )
                }
            }
        }
    }
}
