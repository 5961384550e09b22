/*
 * Renders a settings tile whose summary line joins the labels of the selected items, and opens a
 * themed dropdown of checkbox rows when the tile is clicked. The caller owns the selection:
 * indices come in through values and each toggle goes back out through onItemSelected. The
 * composable itself keeps only the expanded flag and two focus requesters. Focus goes to the first
 * menu row when the menu opens and back to the tile when it is dismissed. Menu styling comes from
 * PluviaTheme and falls back to Material defaults when no menu style is set.
 */
package app.jalmetra.ui.component.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.theme.FocusFilledMenuItem
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.defaultThemedMenuProperties
import app.jalmetra.ui.theme.themedMenuContent

import com.alorma.compose.settings.ui.base.internal.LocalSettingsGroupEnabled
import com.alorma.compose.settings.ui.base.internal.SettingsTileColors
import com.alorma.compose.settings.ui.base.internal.SettingsTileDefaults

/**
 * Returns a view that shows a dropdown menu. Under the hood it uses [DropdownMenu].
 *
 * @param values The indices of the currently selected items.
 * @param items The list of items that populates the list.
 * @param emptyText The default text that is shown when the values are empty.
 * @param onItemSelected Callback with the index of the toggled item
 */
@Suppress("ComposeValidatedModifier")
@Composable
fun SettingsMultiListDropdown(
    modifier: Modifier = Modifier,
    enabled: Boolean = LocalSettingsGroupEnabled.current,
    values: List<Int>,
    items: List<String>,
    emptyText: String = "",
    onItemSelected: (Int) -> Unit,
    title: @Composable () -> Unit,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
    elevation: Dp = ListItemDefaults.Elevation,
    shadowElevation: Dp = ListItemDefaults.Elevation,
    action: (@Composable () -> Unit)? = null,
) {
    // Throws IndexOutOfBoundsException when any selected value is not an index of items.
    for (value in values) {
        // Each value is compared only against items.size, and the check runs on every
        // recomposition before the labels are looked up below.
        if (value >= items.size) {
            throw IndexOutOfBoundsException("Current value of state for list setting cannot be greater than items size")
        }
    }
    // The expanded flag is remembered locally and not hoisted, so the caller cannot open or close
    // the menu.
    var isDropdownExpanded by remember { mutableStateOf(false) }
    // Labels follow the order of values, not of items: values [2, 0] with items ["A", "B", "C"]
    // gives "C, A". An empty values list shows emptyText instead.
    val selectedValue = if (values.isNotEmpty()) {
        val selectedItems = values.map { items[it] }
        selectedItems.joinToString(", ")
    } else {
        emptyText
    }

    // The requester on the tile receives focus back when the menu is dismissed, and itemRequester
    // is attached only to the menu row at index 0.
    val requester = remember { FocusRequester() }
    val itemRequester = remember { FocusRequester() }

    // The tile's focus requester and click handler come before the caller's modifier, which is
    // chained after them. A click only opens the menu; closing happens through onDismissRequest.
    val mModifier = Modifier
        .focusRequester(requester)
        .settingsTileClickable(
            enabled = enabled,
            onClick = {
                isDropdownExpanded = true
            }
        )
        .then(modifier)

    SettingsTileScaffold(
        title,
        mModifier,
        enabled,
        {
            // With a subtitle, it is shown in italics above the bold summary; without one, only
            // the summary is shown.
            subtitle?.let {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The merge keeps the inherited style and overrides only fontStyle.
                    val defaultTextStyle = LocalTextStyle.current
                    ProvideTextStyle(
                        value = defaultTextStyle.merge(TextStyle(fontStyle = FontStyle.Italic))
                    ) {
                        subtitle.invoke()
                    }
                    // Limiting the text to one line with an ellipsis keeps a long selection list
                    // from making the tile taller.
                    Text(
                        text = selectedValue,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = TextStyle(fontWeight = FontWeight.Bold)
                    )
                }
            } ?: run {
                Text(
                    text = selectedValue,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontWeight = FontWeight.Bold)
                )
            }
        },
        icon,
        colors,
        elevation,
        shadowElevation,
    ) {
        // Toggling an item never touches isDropdownExpanded, so the menu stays open for several
        // toggles and closes only on dismissal.
        DropdownMenu(
            expanded = isDropdownExpanded,
            onDismissRequest = {
                isDropdownExpanded = false
                requester.requestFocus()
            },
            modifier = run {
                // The modifier, shape and border each test menuStyle separately. A null style
                // gives a plain Material menu with the default shape and no border.
                val spec = PluviaTheme.spec.menuStyle
                if (spec == null) Modifier else Modifier.then(themedMenuContent(spec, MenuDefaults.shape))
            },
            offset = DpOffset(0.dp, 0.dp),
            scrollState = rememberScrollState(),
            properties = defaultThemedMenuProperties,
            shape = run {
                val spec = PluviaTheme.spec.menuStyle
                if (spec != null) PluviaTheme.menuShape(MenuDefaults.shape) else MenuDefaults.shape
            },
            containerColor = PluviaTheme.menuContainerColor,
            tonalElevation = MenuDefaults.TonalElevation,
            shadowElevation = MenuDefaults.ShadowElevation,
            border = run {
                val spec = PluviaTheme.spec.menuStyle
                if (spec != null) PluviaTheme.menuBorder else null
            }
        ) {
            FocusOnOpen(itemRequester)
            // A row's checked state is values.contains(index), read on each recomposition. The
            // checkbox therefore changes only after the caller passes a new values list.
            items.forEachIndexed { index, text ->
                val mModifier = if (index == 0) Modifier.focusRequester(itemRequester) else Modifier
                // focus color, content, onClick, modifier, two unused slots, enabled, colors, padding, interaction source
                FocusFilledMenuItem(
                    PluviaTheme.spec.menuStyle?.focusFill?.let { Color(it) },
                    {
                        // Both the checkbox and the whole row report the same index. The callback
                        // must therefore flip that index's membership, because neither path sets
                        // the checked state itself.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = text)

                            Checkbox(
                                checked = values.contains(index),
                                onCheckedChange = {
                                    onItemSelected(index)
                                },
                                enabled = enabled
                            )
                        }
                    },
                    { onItemSelected(index) },
                    mModifier,
                    null,
                    null,
                    enabled,
                    PluviaTheme.menuItemColors(),
                    MenuDefaults.DropdownMenuItemContentPadding,
                    null,
                )
            }
        }

        // The trailing slot holds the arrow, plus the caller's action when one is given, separated
        // by a 16 dp spacer.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The arrow points up while the menu is expanded and down otherwise, following the
            // same local flag that drives the menu.
            Icon(
                modifier = Modifier.align(Alignment.CenterVertically),
                imageVector = if (isDropdownExpanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                contentDescription = "Dropdown arrow",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (action != null) {
                Spacer(Modifier.width(16.dp))
                action()
            }
        }
    }
}
