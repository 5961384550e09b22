package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeOption
import app.jalmetra.ui.component.ThemedSlider
import app.jalmetra.ui.component.focusOutline
import app.jalmetra.ui.component.settings.SettingsListDropdownSearchable
import app.jalmetra.ui.component.settings.SettingsSwitch
import java.io.File
import kotlin.math.roundToInt

/**
 * The installed tab: the new/import buttons, then one card per installed theme, the user's own
 * themes first. [scrollToId] scrolls to a theme's card once ([onScrolled]); [focusOnRow] then
 * focuses it ([onFocused]).
 */
@Composable
internal fun InstalledThemesTab(
    rows: List<InstalledTheme>,
    themesListed: Boolean,
    busy: Boolean,
    expanded: List<String>,
    updating: List<String>,
    scrollToId: String?,
    onScrolled: () -> Unit,
    focusOnRow: String?,
    onFocused: () -> Unit,
    onCreateNew: () -> Unit,
    onRename: (InstalledTheme) -> Unit,
    onUpdate: (String) -> Unit,
    onInstallZip: () -> Unit,
    onInstallFolder: () -> Unit,
    onInstallStarter: () -> Unit,
    onToggle: (String) -> Unit,
    onAction: ((suspend () -> Unit)?) -> Unit,
    onDelete: (InstalledTheme) -> Unit,
    onShare: (InstalledTheme) -> Unit,
    onPickColor: (String, ThemeOption.Color) -> Unit,
    onPickFile: (String, String) -> Unit,
) {
    val themes = remember(rows) { rows.sortedWith(CustomFirstComparator()) }
    val listState = rememberLazyListState()
    LaunchedEffect(scrollToId, themes) {
        val index = themes.indexOfFirst { it.id == scrollToId }
        if (index >= 0) {
            // The buttons take the list's first item.
            listState.animateScrollToItem(index + 1)
            onScrolled()
        }
    }
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { BusyItemLambda(busy, onCreateNew, onInstallZip, onInstallFolder, onInstallStarter).invoke(this) }
        if (!themesListed) {
            item { CircularProgressIndicator(Modifier.padding(16.dp)) }
        } else if (themes.isEmpty()) {
            item { Text(stringResource(R.string.themes_installed_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(
            count = themes.size,
            key = ItemsIndexedKeyLambda({ _, theme -> (theme as InstalledTheme).id }, themes),
            contentType = ItemsIndexedTypeLambda(themes),
        ) { i ->
            InstalledThemesItemContent(
                i, themes, themes, expanded, updating, focusOnRow, onFocused, onUpdate, onToggle, onAction,
                onDelete, onShare, onRename, onPickColor, onPickFile,
            )
        }
    }
}

/**
 * One installed theme: its switch, its actions and, while [expanded], its options. Cards of one
 * group (the user's own themes, or the imported ones) are joined: [isFirst] and [isLast] round
 * the group's ends and stop moves across them.
 */
@Composable
internal fun InstalledThemeCard(
    theme: InstalledTheme,
    isFirst: Boolean,
    isLast: Boolean,
    expanded: Boolean,
    updating: Boolean,
    focused: Boolean,
    onRowFocused: () -> Unit,
    onUpdate: () -> Unit,
    onToggleExpanded: () -> Unit,
    onAction: ((suspend () -> Unit)?) -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onEditColor: (ThemeOption.Color) -> Unit,
    onPickFile: (String) -> Unit,
) {
    val rowFocus = remember { FocusRequester() }
    LaunchedEffect(focused) {
        if (focused) {
            runCatching { rowFocus.requestFocus() }
            onRowFocused()
        }
    }
    val visibleOptions = theme.options.filter { it.visible }
    val corner = 12.dp
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(
            topStart = if (isFirst) corner else 2.dp, topEnd = if (isFirst) corner else 2.dp,
            bottomStart = if (isLast) corner else 2.dp, bottomEnd = if (isLast) corner else 2.dp,
        ),
    ) {
        Column(Modifier.padding(vertical = 4.dp)) {
            SettingsSwitch(
                state = theme.enabled,
                title = { Text(theme.name) },
                subtitle = themeDetail(theme)?.let { detail -> { Text(detail) } },
                onCheckedChange = { enabled -> onAction { setThemeEnabled(theme, enabled) } },
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                InstalledThemeCardActions {
                    InstalledThemeCardActions(
                        theme, visibleOptions, expanded, updating, onUpdate, onToggleExpanded, onShare,
                        onRename, onDelete, onAction, rowFocus, isFirst, isLast,
                    )
                }
            }
            if (expanded && visibleOptions.isNotEmpty()) {
                Column(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    optionGroups(visibleOptions).forEach { group ->
                        (listOf(group.head) + group.attached).forEach { option ->
                            ThemeOptionRow(theme, option, onAction, onEditColor, onPickFile)
                        }
                    }
                    TextButton(onClick = { onAction { resetThemeOptions(theme) } }, modifier = Modifier.focusOutline(CircleShape)) {
                        Text(stringResource(R.string.themes_reset))
                    }
                }
            }
        }
    }
}

private val ThemeOption.visible: Boolean
    get() = when (this) {
        is ThemeOption.Color -> visible
        is ThemeOption.Font -> visible
        is ThemeOption.Image -> visible
        else -> true
    }

/** Version and author, as far as the theme names them. */
private fun themeDetail(theme: InstalledTheme): String? =
    listOfNotNull(theme.version, theme.author).joinToString(" · ").ifEmpty { null }

/** Each section or choice with the colour, font and image options that follow it. */
private fun optionGroups(options: List<ThemeOption>): List<OptionGroup> {
    val groups = ArrayList<OptionGroup>()
    for (option in options) {
        val last = groups.lastOrNull()
        if (last != null && option !is ThemeOption.Section && option !is ThemeOption.Choice) {
            groups[groups.size - 1] = last.copy(attached = last.attached + option)
        } else {
            groups += OptionGroup(option, emptyList())
        }
    }
    return groups
}

/** One option of an expanded card, as the control its kind asks for. */
@Composable
private fun ThemeOptionRow(
    theme: InstalledTheme,
    option: ThemeOption,
    onAction: ((suspend () -> Unit)?) -> Unit,
    onEditColor: (ThemeOption.Color) -> Unit,
    onPickFile: (String) -> Unit,
) {
    when (option) {
        is ThemeOption.Section -> Text(
            option.label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(top = 8.dp, start = 8.dp),
        )
        is ThemeOption.Choice -> {
            val values = option.values.map { it.toString() }
            when (option.kind) {
                ThemeOption.Choice.Kind.CHECKBOX -> SettingsSwitch(
                    state = option.selected == "Yes",
                    title = { Text(option.label) },
                    onCheckedChange = { checked -> onAction { themeOptionRow2Toggle(theme.id, option, checked) } },
                )
                ThemeOption.Choice.Kind.DROPDOWN -> SettingsListDropdownSearchable(
                    value = values.indexOf(option.selected),
                    items = values,
                    selectedText = option.selected,
                    onItemSelected = { index -> onAction { themeOptionRow1Change(theme.id, option, values[index]) } },
                    title = { Text(option.label) },
                )
                ThemeOption.Choice.Kind.SLIDER -> {
                    val position = remember(option) { mutableFloatStateOf(values.indexOf(option.selected).coerceAtLeast(0).toFloat()) }
                    Column(Modifier.padding(horizontal = 8.dp)) {
                        Text("${option.label}: ${values.getOrNull(position.floatValue.roundToInt()).orEmpty()}")
                        ThemedSlider(
                            value = position.floatValue,
                            onValueChange = { position.floatValue = it },
                            valueRange = 0f..(values.size - 1).coerceAtLeast(1).toFloat(),
                            steps = (values.size - 2).coerceAtLeast(0),
                            onValueChangeFinished = {
                                values.getOrNull(position.floatValue.roundToInt())?.let { next ->
                                    onAction { themeOptionRow3Change(theme.id, option, next) }
                                }
                            },
                        )
                    }
                }
            }
        }
        is ThemeOption.Color -> OptionButtonRow(option.label) {
            Box(
                Modifier.size(20.dp).background(Color(option.argb), CircleShape)
                    .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape),
            )
            TextButton(onClick = { onEditColor(option) }, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.themes_color_edit))
            }
        }
        is ThemeOption.Font -> OptionButtonRow(option.label, option.path) {
            TextButton(onClick = { onPickFile(option.key) }, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.themes_pick_file))
            }
            if (option.path != null) {
                TextButton(onClick = { onAction { setThemeFont(theme.id, option) } }, modifier = Modifier.focusOutline(CircleShape)) {
                    Text(stringResource(R.string.themes_clear_file))
                }
            }
        }
        is ThemeOption.Image -> OptionButtonRow(option.label, option.path) {
            TextButton(onClick = { onPickFile(option.key) }, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.themes_pick_file))
            }
            if (option.path != null) {
                TextButton(onClick = { onAction { setThemeImage(theme.id, option) } }, modifier = Modifier.focusOutline(CircleShape)) {
                    Text(stringResource(R.string.themes_clear_file))
                }
            }
        }
    }
}

/** An option's label (and the file it uses) with its buttons at the end. */
@Composable
private fun OptionButtonRow(label: String, path: String? = null, buttons: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(label)
            path?.let { Text(File(it).name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        buttons()
    }
}
