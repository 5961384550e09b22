package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeCompat
import app.jalmetra.theme.ThemeCompatStatus
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.focusOutline
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The store's page size: a shorter page is its last. */
private const val STORE_PAGE_SIZE = 20

/**
 * The theme store tab: search, then one row per store theme with install, or update when the
 * installed copy (matched by name, [installedByName]) has one waiting.
 */
@Composable
internal fun BrowseThemesTab(
    store: StoreState,
    installedByName: Map<String, InstalledTheme>,
    updating: List<String>,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
    onInstall: (StoreTheme) -> Unit,
    onUpdate: (String) -> Unit,
) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { if (store.compat == null) store.compat = ThemeCompat.load(context) }
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NoExtractOutlinedTextField(
                value = store.query,
                onValueChange = { store.query = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onRefresh() }),
            )
            Button(onClick = onRefresh, enabled = !store.loading, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.search))
            }
        }
        when {
            store.items.isEmpty() && store.loading -> CenteredBox { CircularProgressIndicator() }
            store.items.isEmpty() && store.error != null -> CenteredBox { CommunityErrorBlock(store.error.orEmpty(), onRetry) }
            store.items.isEmpty() && store.loaded -> CenteredBox {
                Text(stringResource(R.string.themes_store_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(store.items.toList(), key = { it.id }) { theme ->
                    StoreThemeRow(theme, store, installedByName[theme.name.lowercase()], updating, onInstall, onUpdate)
                }
                if (!store.endReached || store.loading) {
                    item { LoadMoreButton(loading = store.loading, onClick = onLoadMore) }
                }
            }
        }
    }
}

@Composable
private fun StoreThemeRow(
    theme: StoreTheme,
    store: StoreState,
    installed: InstalledTheme?,
    updating: List<String>,
    onInstall: (StoreTheme) -> Unit,
    onUpdate: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(theme.name, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                theme.author?.let { Text(stringResource(R.string.themes_by_author, it), style = MaterialTheme.typography.bodySmall) }
                Text(
                    listOfNotNull(pluralStringResource(R.plurals.themes_downloads, theme.downloads, theme.downloads), theme.version)
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (store.compat?.statusOf(theme) == ThemeCompatStatus.INCOMPATIBLE) {
                    Text(stringResource(R.string.themes_store_incompatible), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
            val update = installed?.updateAvailable
            if (installed != null && update != null) {
                RowActionButton(stringResource(R.string.themes_update), { onUpdate(installed.id) }, busy = installed.id in updating)
            } else {
                RowActionButton(
                    stringResource(R.string.install),
                    { onInstall(theme) },
                    busy = theme.id in store.installing,
                    doneLabel = if (installed != null) stringResource(R.string.installed) else null,
                )
            }
        }
    }
}

/** Loads the next store page, or the first one again with [reset]. */
internal fun loadStore(store: StoreState, scope: CoroutineScope, reset: Boolean) {
    if (store.loading) return
    val page = if (reset) 1 else store.page + 1
    store.loading = true
    store.error = null
    scope.launch {
        loadStorePage(store.query, page).fold(
            onSuccess = { listed ->
                if (reset) store.items.clear()
                store.items.addAll(listed.themes.filter { theme -> store.items.none { it.id == theme.id } })
                store.page = page
                store.endReached = listed.themes.size < STORE_PAGE_SIZE
                store.loaded = true
            },
            onFailure = { store.error = it.message ?: it.javaClass.simpleName },
        )
        store.loading = false
    }
}

/** Installs a store theme, showing the outcome as a snackbar. */
internal fun installFromStore(
    store: StoreState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    theme: StoreTheme,
) {
    installTracked(store.installing, theme.id, scope, { installStoreTheme(theme) }) { result ->
        snackbarHostState.showSnackbar(
            result.fold({ ctx.getString(R.string.themes_installed_named, theme.name) }, { failureText(ctx, it) }),
        )
    }
}
