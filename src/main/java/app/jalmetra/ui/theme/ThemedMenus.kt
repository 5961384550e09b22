package app.jalmetra.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.MenuItemColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.PopupProperties

import app.jalmetra.theme.ThemeMenu
import app.jalmetra.ui.component.themedFocused

/** Menus take focus when they open, so the D-pad moves inside them. */
val defaultThemedMenuProperties = PopupProperties(focusable = true)

/** True when the theme's menu style fills the focused item. */
val hasMenuFocusFill: Boolean
    @Composable get() = PluviaTheme.spec.menuStyle?.focusFill != null

/**
 * The theme menu's own background for a menu's content: its fill at the menu opacity, clipped
 * to [shape]. Nothing when the style has no fill.
 */
fun themedMenuContent(menuStyle: ThemeMenu, shape: Shape): Modifier =
    Modifier.themeFill(menuStyle.fill, shape, menuStyle.opacity?.coerceIn(0f, 1f) ?: 1f)

/**
 * A [DropdownMenuItem] filled with [color] while it has focus (the theme's menu focus fill), its
 * text in the theme's focus text colour then. A null [color] is a plain menu item.
 */
@Composable
fun FocusFilledMenuItem(
    color: Color?,
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: MenuItemColors = MenuDefaults.itemColors(),
    contentPadding: PaddingValues = MenuDefaults.DropdownMenuItemContentPadding,
    interactionSource: MutableInteractionSource? = null,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val filled = color != null && themedFocused(focused)
    val onFocus = PluviaTheme.spec.menuStyle?.onFocus?.let { Color(it) }
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = if (filled && color != null) modifier.background(color) else modifier,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        enabled = enabled,
        colors = if (filled && onFocus != null) {
            colors.copy(textColor = onFocus, leadingIconColor = onFocus, trailingIconColor = onFocus)
        } else {
            colors
        },
        contentPadding = contentPadding,
        interactionSource = source,
    )
}
