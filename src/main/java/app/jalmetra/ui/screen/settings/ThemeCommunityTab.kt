/*
 * Builds the settings screen's community themes tab. It has a search row, a row with the share
 * button and filter chips, and a list of theme cards, each with a palette preview, install or
 * update, and report or delete actions. A footer at the end loads more. CommunityThemesTab reads
 * and writes the shared CommunityState (query, focusRow) and passes every user action out through
 * callbacks. Focus requesters are stored in maps keyed by theme id and handed to the list rows, so
 * a LaunchedEffect can put D-pad focus back after items are added or removed. communityErrorText
 * turns a failure's code into a localized message.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.CommunityException
import app.jalmetra.theme.CommunitySort
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeSpec
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import kotlinx.coroutines.delay
import app.jalmetra.ui.component.focusOutline

/**
 * Mini preview of a community theme's palette; a placeholder image icon while no spec is available.
 */
@Composable
private fun ThemePreviewSwatch(spec: ThemeSpec?) {
    val colors = MaterialTheme.colorScheme
    // The spec's corner radius is clamped to 0..12 dp, with 8 dp when there is no spec or no
    // radius. For example, 20 becomes 12 and -3 becomes 0. The inner mock card uses half of it.
    val cornerDp = (spec?.cornerRadiusDp ?: 8f).coerceIn(0f, 12f).dp
    val swatchShape = RoundedCornerShape(cornerDp)
    // Spec colors are converted with toInt and read as packed ARGB by Color(Int). Any missing
    // color falls back to the app's own scheme, so a partial spec still draws.
    Box(
        modifier = Modifier
            .width(112.dp)
            .aspectRatio(1.6f)
            .clip(swatchShape)
            .background(spec?.background?.let { Color(it.toInt()) } ?: colors.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // With no spec there is nothing to sample, so a neutral image icon sits on surfaceVariant.
        if (spec == null) {
            Icon(Icons.Default.Image, null, tint = colors.onSurfaceVariant)
        } else {
            // The mock card uses the spec's card color, then its surface color, then the app
            // surface.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .clip(RoundedCornerShape(cornerDp / 2))
                    .background(
                        (spec.card ?: spec.surface)
                            ?.let { Color(it.toInt()) }
                            ?: colors.surface,
                    )
                    .padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A wide bar stands in for a line of body text.
                Box(
                    Modifier
                        .fillMaxWidth(0.7f)
                        .height(5.dp)
                        .clip(CircleShape)
                        .background(spec.text?.let { Color(it.toInt()) } ?: colors.onSurface),
                )
                // A shorter bar in the muted text color stands in for secondary text.
                Box(
                    Modifier
                        .fillMaxWidth(0.5f)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(spec.textMuted?.let { Color(it.toInt()) } ?: colors.onSurfaceVariant),
                )
                // The flexible spacer pushes the primary-colored pill to the bottom of the mock
                // card.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier
                        .width(36.dp)
                        .height(10.dp)
                        .clip(CircleShape)
                        .background(spec.primary?.let { Color(it.toInt()) } ?: colors.primary),
                )
            }
        }
    }
}

/**
 * "Online" tab content: search box, the share action and sort/mine filter chips, then the list of
 * [CommunityThemeRow]s with a load-more footer.
 *
 * Also restores D-pad focus after the list changes, driven by [CommunityState.focusRow].
 */
@Composable
fun CommunityThemesTab(
    state: CommunityState,
    /** Installed themes keyed by their community id. */
    installedByCommunityId: Map<String, InstalledTheme>,
    /** Whether to show the "mine" filter chip. */
    showMine: Boolean,
    onSearch: () -> Unit,
    onSortChange: (CommunitySort) -> Unit,
    onMineToggle: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onInstall: (CommunityTheme) -> Unit,
    onReport: (CommunityTheme) -> Unit,
    onDelete: (CommunityTheme) -> Unit,
    onShareTheme: () -> Unit,
) {
    // The focus manager is used only to clear focus, which closes the keyboard, when a search is
    // submitted.
    val manager = LocalFocusManager.current
    // Both maps are keyed by theme id and remembered across recompositions. They go to
    // CommunityThemeItem, and the focus effect below looks requesters up in them.
    val secondaryFocus = remember { HashMap<String, FocusRequester>() }
    val actionFocus = remember { HashMap<String, FocusRequester>() }
    val searchFocus = remember { FocusRequester() }
    // fieldFocus belongs to the text field and chipFocus is where D-pad down from the field goes.
    // Both are also passed to the chip row.
    val fieldFocus = remember { FocusRequester() }
    val chipFocus = remember { FocusRequester() }
    // Holds the last index where the focus target row was found. When that row disappears, the
    // index locates its neighbour.
    var lastIndex by remember { mutableStateOf(0) }
    // After a list change, focus the target row's secondary button; if that row is gone, the action
    // button at the last known row position; if the list is empty, the search button. Retried a few
    // times because rows compose lazily.
    LaunchedEffect(state.focusRow, state.items.size, state.deleting.size) {
        // With no pending focus request the effect does nothing. Setting focusRow is what starts
        // it.
        val itemId = state.focusRow ?: return@LaunchedEffect
        val index = state.items.indexOfFirst { it.id == itemId }
        // Example: a row at index 3 is being deleted. While it is still listed, lastIndex becomes
        // 3. After it is removed, index is -1 and focus goes to the action button of items[min(3,
        // size - 1)], the row that moved up or the last row.
        if (index >= 0) lastIndex = index
        val requester = when {
            index >= 0 -> secondaryFocus[itemId]
            state.items.isNotEmpty() -> actionFocus[state.items[lastIndex.coerceAtMost(state.items.size - 1)].id]
            else -> searchFocus
        }
        // The retry loop makes up to four attempts, 150 ms apart. requestFocus throws while its
        // target is not yet composed, and runCatching turns that into a failure so the loop tries
        // again. A missing requester gives null, which counts as success and ends the loop.
        var focused = false
        repeat(4) {
            // return@repeat only skips the rest of the current attempt, so later iterations also
            // end at once.
            if (focused) return@repeat
            delay(150)
            focused = runCatching { requester?.requestFocus() }.isSuccess
        }
        // focusRow is cleared only if no newer request replaced it. It is also kept while its row
        // is still listed and being deleted. The effect is keyed on the sizes of items and
        // deleting, so it runs again when the delete finishes and can then move focus to the
        // neighbouring row.
        if (state.focusRow == itemId && (index < 0 || itemId !in state.deleting)) {
            state.focusRow = null
        }
    }
    // Remembered per manager and onSearch, so the keyboard action and the button share one stable
    // lambda. Clearing focus first dismisses the keyboard before the search starts.
    val onSearchSubmit = remember(manager, onSearch) {
        {
            manager.clearFocus()
            onSearch()
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Search box + Search button on one row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typing writes straight into state.query. D-pad down from the field jumps to the chip
            // row through chipFocus.
            NoExtractOutlinedTextField(
                value = state.query,
                onValueChange = { state.query = it },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(fieldFocus)
                    .focusProperties { down = chipFocus },
                placeholder = { Text(stringResource(R.string.search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearchSubmit() }),
            )
            // This button is where focus goes when the list ends up empty.
            Button(onClick = onSearchSubmit, modifier = Modifier.focusRequester(searchFocus).focusOutline(CircleShape)) {
                Text(stringResource(R.string.search))
            }
        }
        // Custom themes share action + sort/mine filter, same row
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = ThemeCommunityTabLambda4(showMine, onShareTheme, chipFocus, fieldFocus, state, onSortChange, onMineToggle),
        )
        // List area: loading, error and empty states centered, otherwise the list.
        when {
            // Full-screen states apply only while there are no items. Once rows exist, further
            // loading or errors are left to the footer item. The branch order gives loading
            // priority over error, and error over the empty message.
            state.items.isEmpty() && state.loading -> CenteredBox { CircularProgressIndicator() }

            state.items.isEmpty() && state.error != null -> CenteredBox { CommunityErrorBlock(state.error.orEmpty(), onRetry) }

            // The loaded flag keeps the empty message from showing before the first fetch ends. An
            // empty, unloaded state without loading or error falls to the list branch, where only
            // the footer shows.
            state.items.isEmpty() && state.loaded -> {
                CenteredBox {
                    Text(
                        if (state.mineOnly) {
                            stringResource(R.string.themes_community_mine_empty)
                        } else {
                            stringResource(R.string.themes_community_empty)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A copy of the items is taken so the row count, keys and the content built
                    // for each row all read the same list during this pass.
                    val list = state.items.toList()
                    val rows = CommunityThemeItem(list, installedByCommunityId, state, onInstall, onReport, onDelete, actionFocus, secondaryFocus)
                    // Keys come from theme ids, so ids must be unique because lazy lists reject
                    // duplicate keys. Stable keys keep each row's state attached to the same theme
                    // when the list shifts.
                    items(
                        count = list.size,
                        key = KeyedItemAt({ it.id }, list),
                        contentType = ContentTypeItemAt({ null }, list),
                    ) { index -> with(rows) { Content(index) } }
                    // The footer is always the last list item, after every theme row, and receives
                    // the retry and load-more callbacks.
                    item { with(CommunityFooterItem(state, onRetry, onLoadMore)) { Content() } }
                }
            }
        }
    }
}

@Composable
internal fun CommunityErrorBlock(message: String, onRetry: () -> Unit) {
    // The error text is shown in the error color above a Retry button that calls onRetry.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = stringResource(R.string.themes_community_error, message),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = onRetry, modifier = Modifier.focusOutline(CircleShape)) {
            Text(stringResource(R.string.retry))
        }
    }
}

/**
 * Chooses a localized message from CommunityException.code. Other throwables have no code and get
 * the generic server text.
 */
fun communityErrorText(ctx: Context, e: Throwable): String {
    val code = (e as? CommunityException)?.code
    // Server detail is kept only if it is non-blank and not just the code repeated. For example,
    // code "invalid_theme" with message "invalid_theme" gives the generic server text, while a
    // different message is inserted into the invalid-theme text.
    val message = e.message?.takeIf { it.isNotBlank() && it != code }
    return when (code) {
        "rate_limited" -> ctx.getString(R.string.themes_community_error_rate_limited)
        "too_large" -> ctx.getString(R.string.themes_share_blocked_too_large)
        "invalid_theme" -> {
            if (message != null) {
                ctx.getString(R.string.themes_community_error_invalid, message)
            } else {
                ctx.getString(R.string.themes_community_error_server)
            }
        }
        "unauthorized" -> ctx.getString(R.string.themes_community_error_unauthorized)
        "forbidden" -> ctx.getString(R.string.themes_share_forbidden)
        "terms_required", "terms_outdated" -> ctx.getString(R.string.themes_share_terms_changed)
        "not_found" -> ctx.getString(R.string.themes_community_error_not_found)
        "network" -> ctx.getString(R.string.themes_community_error_network)
        "text_rejected" -> ctx.getString(R.string.themes_community_error_text_rejected)
        else -> ctx.getString(R.string.themes_community_error_server)
    }
}

/**
 * One card per community theme. It shows the preview and details on the left and a column of
 * actions on the right. It receives its focus requesters from the list so the tab can move focus
 * to its buttons.
 */
@Composable
internal fun CommunityThemeRow(
    theme: CommunityTheme,
    /** The currently-installed local version of this community theme, or null if not installed. */
    installedTheme: InstalledTheme?,
    installing: Boolean,
    deleting: Boolean,
    onInstall: () -> Unit,
    onReport: () -> Unit,
    onDelete: () -> Unit,
    /** Focus target of the install/update button. */
    actionFocus: FocusRequester,
    /** Focus target of the delete/report button. */
    secondaryFocus: FocusRequester,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null preview spec shows the placeholder icon.
            ThemePreviewSwatch(theme.preview)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = theme.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, // ← truncate with "..."
                    maxLines = 2,
                )
                // The author line is left out for a null or blank name, so the layout has no empty
                // gap.
                theme.authorName?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = stringResource(R.string.themes_by_author, it),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis, // ← truncate with "..."
                        maxLines = 1,
                    )
                }
                // The download count is both the plural quantity and the format argument. The
                // result is joined with the version as "<downloads> · <version>".
                Text(
                    text =
                        listOf(
                            pluralStringResource(R.plurals.themes_downloads, theme.downloads, theme.downloads),
                            stringResource(R.string.themes_community_version, theme.version),
                        ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis, // ← truncate with "..."
                    maxLines = 1,
                )
                theme.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis, // ← truncate with "..."
                        maxLines = 2,
                    )
                }
                // Hidden uploads stay in the owner's list, tagged with the reason.
                if (theme.mine && theme.hidden) {
                    // Only the owner sees the hidden tag. A null or unknown reason falls to the
                    // generic hidden text.
                    Text(
                        text =
                            stringResource(
                                when (theme.hiddenReason) {
                                    "reports" -> R.string.themes_community_hidden_reports
                                    "copyright" -> R.string.themes_community_hidden_copyright
                                    else -> R.string.themes_community_hidden_other
                                },
                            ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (theme.hiddenReason == "copyright") CopyrightPolicyButton()
                }
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // Any non-null updateAvailable on the installed copy counts as an update. In that
                // case the button reads Update and stays enabled.
                val isUpdateAvailable = installedTheme?.updateAvailable != null
                // An installed theme with no update gets a done label, which disables the button
                // through RowActionButton.
                val isInstalled = installedTheme != null && !isUpdateAvailable

                // The main action button leaves the layout during a delete. Its requester is then
                // unattached, so focus is aimed at the secondary button instead.
                if (!deleting) {
                    RowActionButton(
                        if (isUpdateAvailable) stringResource(R.string.themes_update) else stringResource(R.string.install),
                        onInstall,
                        Modifier.focusRequester(actionFocus),
                        installing,
                        if (isInstalled) stringResource(R.string.installed) else null,
                    )
                }
                // Secondary action: delete own uploads, report everyone else's.
                TextButton(
                    onClick = {
                        if (deleting) {
                            // Delete still in flight - ignore the tap instead of asking again.
                        } else if (!theme.mine) {
                            // Themes that are not the user's own can only be reported.
                            onReport()
                        } else {
                            // The user's own uploads get delete instead of report.
                            onDelete()
                        }
                    },
                    modifier = Modifier
                        .focusRequester(secondaryFocus)
                        .focusOutline(CircleShape),
                ) {
                    // The label depends on ownership and on whether a delete is in progress. It is
                    // called with this RowScope as its receiver.
                    CommunityThemeRowButtonContent(theme, deleting)(this)
                }
            }
        }
    }
}

/**
 * The community tab's filter row: the share button, the popular and new sorts, and for a
 * signed-in user the filter to their own shares.
 */
internal fun themeCommunityList(
    signedIn: Boolean,
    onShareTheme: () -> Unit,
    uploadFocus: FocusRequester,
    fieldFocus: FocusRequester,
    state: CommunityState,
    onSortChange: (CommunitySort) -> Unit,
    onMineToggle: () -> Unit,
    scope: LazyListScope,
) {
    // Each chip item has a fixed key, so the row keeps item identity when the mine chip appears or
    // disappears. The share button receives both uploadFocus and fieldFocus.
    scope.item(key = "share") { CommunityThemesTabShareButton(onShareTheme, uploadFocus, fieldFocus)(this) }
    scope.item(key = "popular") { CommunityThemesTabPopularChip(state, onSortChange)(this) }
    // The new-sort chip also receives signedIn.
    scope.item(key = "new") { CommunityThemesTabNewChip(state, onSortChange, signedIn)(this) }
    // The mine filter is added only for a signed-in user, so it has three or four items.
    if (signedIn) scope.item(key = "mine") { CommunityThemesTabMineChip(state, onMineToggle)(this) }
}

/**
 * Label lambdas are top-level values, so the chips get the same instance on every composition.
 */
internal val popularSortLabel: @Composable () -> Unit = { Text(stringResource(R.string.themes_community_sort_popular)) }

internal val newSortLabel: @Composable () -> Unit = { Text(stringResource(R.string.themes_community_sort_new)) }

internal val mineLabel: @Composable () -> Unit = { Text(stringResource(R.string.themes_community_mine)) }

internal val shareButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.themes_share)) }

/** [content] in the middle of the space left. */
@Composable
internal fun CenteredBox(content: @Composable BoxScope.() -> Unit) {
    // Fills all remaining space and centers the content. It is used for the tab's loading, error
    // and empty states.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content)
}

/** A row's main action: a spinner while [busy], [doneLabel] (not clickable) once done, else [label]. */
@Composable
internal fun RowActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    doneLabel: String? = null,
) {
    // Clicks are ignored while busy or once a done label is set. For example, busy = false with
    // doneLabel "Installed" shows a disabled label.
    TextButton(
        onClick = onClick,
        modifier = modifier.focusOutline(CircleShape),
        enabled = !busy && doneLabel == null,
    ) {
        RowActionButtonContent(busy, doneLabel, label)
    }
}

/** The list's "Load more" button; a spinner while a page loads. */
@Composable
internal fun LoadMoreButton(loading: Boolean, onClick: () -> Unit) {
    // Disabled while a page loads, so repeated taps cannot start overlapping page requests.
    TextButton(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().focusOutline(CircleShape),
    ) {
        if (loading) {
            // The small 18 dp spinner replaces the label so the button keeps its height.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.themes_community_load_more))
        }
    }
}
