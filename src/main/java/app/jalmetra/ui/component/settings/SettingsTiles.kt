package app.jalmetra.ui.component.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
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
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.PluviaSwitch
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.FocusFilledMenuItem
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.defaultThemedMenuProperties
import app.jalmetra.ui.theme.themedMenuContent

import com.alorma.compose.settings.ui.base.internal.LocalSettingsGroupEnabled
import com.alorma.compose.settings.ui.base.internal.SettingsTileColors
import com.alorma.compose.settings.ui.base.internal.SettingsTileDefaults

/**
 * The layout every settings tile shares: [icon], [title] over [subtitle], and [action] at the
 * end, in [colors] (their disabled forms when not [enabled]).
 */
@Composable
fun SettingsTileScaffold(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
    tonalElevation: Dp = ListItemDefaults.Elevation,
    shadowElevation: Dp = ListItemDefaults.Elevation,
    action: (@Composable () -> Unit)? = null,
) {
    ListItem(
        headlineContent = title,
        modifier = modifier,
        supportingContent = subtitle,
        leadingContent = icon,
        trailingContent = action,
        colors = ListItemDefaults.colors(
            containerColor = colors.containerColor,
            headlineColor = colors.titleColor(enabled),
            leadingIconColor = colors.iconColor(enabled),
            supportingColor = colors.subtitleColor(enabled),
            trailingIconColor = colors.actionColor(enabled),
        ),
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
    )
}

/** Makes a whole settings tile the click target, with the shared focus ring. */
@Composable
fun Modifier.settingsTileClickable(enabled: Boolean, onClick: () -> Unit): Modifier =
    ringClickable(enabled = enabled, shape = RectangleShape, onClick = onClick)

/** A tile with a switch showing [state]; the whole tile toggles it. */
@Composable
fun SettingsSwitch(
    state: Boolean,
    title: @Composable () -> Unit,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = LocalSettingsGroupEnabled.current,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
) {
    SettingsTileScaffold(
        title = title,
        modifier = Modifier.settingsTileClickable(enabled) { onCheckedChange(!state) }.then(modifier),
        enabled = enabled,
        subtitle = subtitle,
        icon = icon,
        colors = colors,
    ) {
        // The tile takes the clicks, so the switch itself only shows the state.
        PluviaSwitch(checked = state, onCheckedChange = null, enabled = enabled)
    }
}

/** A tile that runs [onClick]; disabled it only shows its text. */
@Composable
fun SettingsMenuLink(
    title: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = LocalSettingsGroupEnabled.current,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
    action: (@Composable () -> Unit)? = null,
) {
    SettingsTileScaffold(
        title = title,
        modifier = Modifier.settingsTileClickable(enabled, onClick).then(modifier),
        enabled = enabled,
        subtitle = subtitle,
        icon = icon,
        colors = colors,
        action = action,
    )
}

/**
 * A tile showing the chosen entry of [items] (index [value]); activating it drops down the
 * items, and choosing one reports its index to [onItemSelected] and closes the menu.
 */
@Composable
fun SettingsListDropdown(
    value: Int,
    items: List<String>,
    onItemSelected: (Int) -> Unit,
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = LocalSettingsGroupEnabled.current,
    subtitle: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    colors: SettingsTileColors = SettingsTileDefaults.colors(),
) {
    var expanded by remember { mutableStateOf(false) }
    val tileFocus = remember { FocusRequester() }
    val itemFocus = remember { FocusRequester() }
    val selectedText = items.getOrElse(value) { "" }
    SettingsTileScaffold(
        title = title,
        modifier = Modifier.focusRequester(tileFocus)
            .settingsTileClickable(enabled) { expanded = true }
            .then(modifier),
        enabled = enabled,
        subtitle = {
            Column {
                if (subtitle != null) {
                    ProvideTextStyle(LocalTextStyle.current.merge(TextStyle(fontStyle = FontStyle.Italic))) { subtitle() }
                }
                Text(
                    text = selectedText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyle(fontWeight = FontWeight.Bold),
                )
            }
        },
        icon = icon,
        colors = colors,
    ) {
        val menuStyle = PluviaTheme.spec.menuStyle
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
                tileFocus.requestFocus()
            },
            modifier = if (menuStyle == null) Modifier else themedMenuContent(menuStyle, MenuDefaults.shape),
            scrollState = rememberScrollState(),
            properties = defaultThemedMenuProperties,
            shape = if (menuStyle != null) PluviaTheme.menuShape(MenuDefaults.shape) else MenuDefaults.shape,
            containerColor = PluviaTheme.menuContainerColor,
            border = if (menuStyle != null) PluviaTheme.menuBorder else null,
        ) {
            FocusOnOpen(itemFocus)
            items.forEachIndexed { index, text ->
                FocusFilledMenuItem(
                    color = menuStyle?.focusFill?.let { Color(it) },
                    text = { Text(text) },
                    onClick = {
                        onItemSelected(index)
                        expanded = false
                        tileFocus.requestFocus()
                    },
                    // The chosen entry takes focus when the menu opens; with no valid choice, the first.
                    modifier = if (index == value || (index == 0 && value !in items.indices)) {
                        Modifier.focusRequester(itemFocus)
                    } else {
                        Modifier
                    },
                    enabled = enabled,
                    colors = PluviaTheme.menuItemColors(),
                )
            }
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
