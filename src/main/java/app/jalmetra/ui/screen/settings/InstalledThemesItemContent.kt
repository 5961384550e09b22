/*
 * Renders one installed-theme row in a lazy list. It takes the theme at index i from items and
 * checks its neighbours in themes to decide whether the row starts or ends a group. It then passes
 * list-wide state and callbacks bound to this theme into InstalledThemeCard, matching the
 * expanded, updating and focus state by theme id.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeOption

@Composable
internal fun LazyItemScope.InstalledThemesItemContent(
    i: Int,
    items: List<InstalledTheme>,
    themes: List<InstalledTheme>,
    expanded: List<String>,
    updating: List<String>,
    focusRow: String?,
    onRowFocused: () -> Unit,
    onUpdate: (String) -> Unit,
    onToggleExpanded: (String) -> Unit,
    onAction: ((suspend () -> Unit)?) -> Unit,
    onDelete: (InstalledTheme) -> Unit,
    onShare: (InstalledTheme) -> Unit,
    onRename: (InstalledTheme) -> Unit,
    onEditColor: (String, ThemeOption.Color) -> Unit,
    onPickFile: (String, String) -> Unit,
) {
    // i must be a valid index in items, or get throws.
    val theme: InstalledTheme = items.get(i)
    // A row opens or closes a group where its neighbour is missing or has a different custom flag.
    val isFirst: Boolean = themes.getOrNull(index = i - 1)?.custom != theme.custom
    // Example: with custom flags false, false, true and i = 1, the previous row matches, so
    // isFirst is false, and the next row differs, so isLast is true.
    val isLast: Boolean = themes.getOrNull(index = i + 1)?.custom != theme.custom
    InstalledThemeCard(
        theme = theme,
        isFirst = isFirst,
        isLast = isLast,
        expanded = expanded.contains(element = theme.id),
        updating = updating.contains(element = theme.id),
        focused = theme.id == focusRow,
        onRowFocused = onRowFocused,
        onUpdate = remember(onUpdate, theme) { OnUpdateThemeAction(onUpdate, theme) },
        onToggleExpanded = remember(onToggleExpanded, theme) { OnToggleExpandedAction(onToggleExpanded, theme) },
        onAction = onAction,
        onDelete = remember(onDelete, theme) { OnDeleteThemeAction(onDelete, theme) },
        onShare = remember(onShare, theme) { OnShareThemeAction(onShare, theme) },
        onRename = remember(onRename, theme) { OnRenameThemeAction(onRename, theme) },
        onEditColor = remember(onEditColor, theme) { OnEditColorAction(onEditColor, theme) },
        onPickFile = remember(onPickFile, theme) { OnPickFileAction(onPickFile, theme) },
    )
}
