/*
 * Renders a settings tile that shows the chosen entry of a string list and, when clicked, opens a
 * themed dropdown with a search field that filters the entries case-insensitively. Each filtered
 * row keeps its index in the unfiltered list, and that index is what onItemSelected receives, so
 * filtering never changes which index is reported. Three FocusRequesters tie focus together: one
 * on the tile, one on the first visible row and one on the row matching value. Selecting,
 * dismissing or pressing Up in the search field closes the menu and sends focus back to the tile.
 */
package app.jalmetra.ui.component.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.theme.FocusFilledMenuItem
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.defaultThemedMenuProperties
import app.jalmetra.ui.theme.hasMenuFocusFill
import app.jalmetra.ui.theme.themedMenuContent
import com.alorma.compose.settings.ui.base.internal.LocalSettingsGroupEnabled
import com.alorma.compose.settings.ui.base.internal.SettingsTileColors
import com.alorma.compose.settings.ui.base.internal.SettingsTileDefaults

/**
 * value indexes into items. itemMuted is read by the same index, and a missing or short list
 * counts as not muted.
 */
@Composable
fun SettingsListDropdownSearchable(
    modifier: Modifier = Modifier,
    enabled: Boolean = LocalSettingsGroupEnabled.current,
    value: Int,
    items: List<String>,
    itemMuted: List<Boolean>? = null,
    selectedText: String = "",
    onItemSelected: (Int) -> Unit,
    title: @Composable () -> Unit,
    subtitle: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
    elevation: Dp = ListItemDefaults.Elevation,
    shadowElevation: Dp = ListItemDefaults.Elevation,
    action: (@Composable () -> Unit)? = null,
) {
    // One flag drives both whether the DropdownMenu is shown and which arrow icon the tile draws.
    var isDropdownExpanded by remember { mutableStateOf(false) }
    // Attached to the tile itself, so closing the menu can return focus to where the user started.
    val focusRequester = remember { FocusRequester() }
    // Attached only to the first filtered row, so it is unattached whenever the filter matches
    // nothing.
    val listFocusRequester = remember { FocusRequester() }
    // Attached only to the row whose original index equals value, so it is unattached when that
    // row is filtered out or value is out of range.
    val selectedItemFocusRequester = remember { FocusRequester() }

    // Resets to empty on every open, so an earlier filter never carries over.
    var query by remember { mutableStateOf("") }

    // Pairs each name with its original index before filtering. For example, items
    // ["Alpha","beta","Gamma"] with query "ta" leave only (1,"beta"). An empty query matches every
    // item.
    val filteredItems = remember(query, items) {
        items.mapIndexed { index, name -> index to name }
            .filter { (_, name) -> name.contains(query, ignoreCase = true) }
    }

    // If value is negative or at least items.size, for example -1, the caller's selectedText is
    // shown instead.
    val selectedItemText = items.getOrElse(value) { selectedText }

    // Opening also clears the query, so the full list is visible each time.
    val handleIsExpanded = {
        isDropdownExpanded = true
        query = ""
    }
    // Wraps the lambda with an explicit () -> Unit type for the click modifier.
    val handleExpanded: () -> Unit = { handleIsExpanded() }
    // Takes the tile's subtitle slot. With a subtitle it shows the italic subtitle above the bold
    // selected text, otherwise only the bold text.
    val label = @Composable {
        if (subtitle != null) {
            Column {
                ProvideTextStyle(
                    LocalTextStyle.current.merge(
                        TextStyle(
                            fontStyle = FontStyle.Italic,
                        ),
                    ),
                ) {
                    subtitle()
                }
                Text(
                    text = selectedItemText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
        } else {
            Text(
                text = selectedItemText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }

    // The focus requester and click handling come before the caller's modifier, so the caller's
    // modifier is applied after them.
    SettingsTileScaffold(
        title = title,
        subtitle = label,
        enabled = enabled,
        modifier = Modifier.focusRequester(focusRequester)
            .settingsTileClickable(
                enabled = enabled,
                onClick = handleExpanded,
            ).then(modifier),
        icon = icon,
        colors = colors,
        tonalElevation = elevation,
        shadowElevation = shadowElevation,
        action = {
            val themeSpec = PluviaTheme.spec
            val menuContainer = PluviaTheme.menuContainerColor
            val themedMenuStyle = themeSpec.menuStyle
            val menuModifier = if (themedMenuStyle != null) {
                // A non-null theme menu style switches content, shape and border to the theme.
                // Otherwise the Material defaults apply and the border stays null.
                Modifier.then(themedMenuContent(themedMenuStyle, MenuDefaults.shape))
            } else Modifier
            val menuShape = if (themedMenuStyle != null) {
                PluviaTheme.menuShape(MenuDefaults.shape)
            } else {
                MenuDefaults.shape
            }
            val menuBorder = themedMenuStyle?.let { PluviaTheme.menuBorder }

            DropdownMenu(
                expanded = isDropdownExpanded,
                onDismissRequest = {
                    isDropdownExpanded = false
                    focusRequester.requestFocus()
                },
                modifier = menuModifier,
                offset = DpOffset(0.dp, 0.dp),
                scrollState = rememberScrollState(),
                properties = defaultThemedMenuProperties,
                shape = menuShape,
                containerColor = menuContainer,
                tonalElevation = MenuDefaults.TonalElevation,
                shadowElevation = MenuDefaults.ShadowElevation,
                border = menuBorder,
            ) {
                // Receives both the selected-row and first-row requesters when the menu content is
                // composed.
                FocusOnOpen(selectedItemFocusRequester, listFocusRequester)
                NoExtractOutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only key-down events are handled. Returning true consumes the key so
                            // the text field does not also act on it.
                            when (keyEvent.key) {
                                Key.DirectionDown -> {
                                    // runCatching covers the case where no row matched, leaving
                                    // listFocusRequester unattached so that requestFocus throws.
                                    runCatching { listFocusRequester.requestFocus() }
                                    true
                                }
                                Key.DirectionUp -> {
                                    // Up from the search field closes the menu instead of moving
                                    // within it.
                                    isDropdownExpanded = false
                                    runCatching { focusRequester.requestFocus() }
                                    true
                                }
                                else -> false
                            }
                        },
                        shape = RoundedCornerShape(12.dp),
                        singleLine = true,
                        label = { Text(text = "") },
                        placeholder = { Text(text = "") },
                    )
                // When the theme fills focused items, the text color goes through itemColors, and
                // the Text itself uses Color.Unspecified.
                val hasFill = hasMenuFocusFill
                val focusFill = themedMenuStyle?.focusFill
                // listIndex is the position among the filtered rows and only decides the first-row
                // focus target. originalIndex is what gets reported.
                filteredItems.forEachIndexed { listIndex, (originalIndex, name) ->
                    val isMuted = itemMuted?.getOrNull(originalIndex) == true
                    // Muted rows use onSurfaceVariant at 60% alpha, and the rest use onSurface,
                    // both passed through the theme's menu color mapping.
                    val textColor =
                        if (isMuted) {
                            PluviaTheme.onMenuColor(MaterialTheme.colorScheme.onSurfaceVariant).copy(alpha = 0.6f)
                        } else {
                            PluviaTheme.onMenuColor(MaterialTheme.colorScheme.onSurface)
                        }
                    // One row can carry both requesters, for example when the selected item is
                    // also the first match.
                    val itemModifier =
                        Modifier
                            .then(if (listIndex == 0) Modifier.focusRequester(listFocusRequester) else Modifier)
                            .then(if (originalIndex == value) Modifier.focusRequester(selectedItemFocusRequester) else Modifier)

                    // Without a focus fill the theme colors are used unchanged, and the muted
                    // color is applied on the Text instead.
                    val itemColors =
                        if (hasFill) {
                            PluviaTheme.menuItemColors().copy(textColor = textColor)
                        } else {
                            PluviaTheme.menuItemColors()
                        }

                    // On click it reports originalIndex, then closes the menu and returns focus to
                    // the tile.
                    FocusFilledMenuItem(
                        color = focusFill?.let { Color(it) },
                        onClick = {
                            onItemSelected(originalIndex)
                            isDropdownExpanded = false
                            focusRequester.requestFocus()
                        },
                        text = {
                            Text(
                                text = name,
                                color = if (hasFill) Color.Unspecified else textColor
                            )
                        },
                        modifier = itemModifier,
                        leadingIcon = null,
                        trailingIcon = null,
                        enabled = enabled,
                        colors = itemColors,
                        contentPadding = MenuDefaults.DropdownMenuItemContentPadding,
                        interactionSource = null,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
                modifier = Modifier,
            ) {
                // The arrow is hidden when the tile is disabled and flips to point up while the
                // menu is open.
                if (enabled) {
                    Icon(
                        imageVector = if (isDropdownExpanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                        contentDescription = "Dropdown arrow",
                        modifier = Modifier.align(Alignment.CenterVertically),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (action != null) {
                    // The spacer separates the arrow from the action, so it is only added when the
                    // arrow is drawn.
                    if (enabled) Spacer(modifier = Modifier.width(16.dp))
                    action()
                }
            }
        }
    )
}
