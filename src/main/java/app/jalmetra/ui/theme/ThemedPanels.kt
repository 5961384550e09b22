package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalWindowInfo

import com.alorma.compose.settings.ui.base.internal.SettingsTileColors
import com.alorma.compose.settings.ui.base.internal.SettingsTileDefaults

/** A side panel's colour: the theme's surface at its panel opacity, else [default]. */
@Composable
fun themedPanelColor(default: Color): Color {
    val spec = PluviaTheme.spec
    val color = spec.surface?.let { Color(it) } ?: default
    return spec.panelOpacity?.let { color.copy(alpha = color.alpha * it.coerceIn(0f, 1f)) } ?: color
}

/** Settings tiles on a screen: the surface behind them, the theme's text colours on it. */
@Composable
fun settingsTileColors(): SettingsTileColors = SettingsTileDefaults.colors(
    containerColor = MaterialTheme.colorScheme.surface,
    titleColor = MaterialTheme.colorScheme.onSurface,
    subtitleColor = PluviaTheme.colors.textMuted,
    actionColor = MaterialTheme.colorScheme.primary,
)

/** Settings tiles inside a dialog or panel: no container of their own, the dialog's text colours. */
@Composable
fun settingsTileColorsAlt(): SettingsTileColors = SettingsTileDefaults.colors(
    containerColor = Color.Transparent,
    titleColor = PluviaTheme.dialogTextColor,
    subtitleColor = PluviaTheme.colors.textMuted,
    actionColor = MaterialTheme.colorScheme.primary,
)

/**
 * The theme's row focus treatment (fill, underline, ring), or null when the theme defines
 * neither a focus fill nor an underline, so rows keep their own focus look.
 */
@Composable
fun themedRowFocus(): ThemedRowFocus? {
    val focus = PluviaTheme.spec.focusStyle ?: return null
    val style = PluviaTheme.focusStyle
    if (style.fill == null && style.underline == null) return null
    return ThemedRowFocus(
        fill = style.fill,
        onFill = style.onFill,
        underline = style.underline,
        underlineHeight = style.underlineHeight,
        ring = focus.ringDp?.takeIf { it > 0f }?.let { BorderStroke(style.ringWidth, style.ringColor) },
        underlineSlideSec = PluviaTheme.underlineSlideSec,
        windowFocused = LocalWindowInfo.current.isWindowFocused,
    )
}

/**
 * [modifier] with [style]'s focus treatment while [focused] (and the window has focus): the fill
 * and ring in [shape], the underline along the bottom.
 */
fun themedFocusRow(modifier: Modifier, style: ThemedRowFocus, focused: Boolean, shape: Shape): Modifier {
    if (!focused || !style.windowFocused) return modifier
    var m = modifier.themeFill(style.fill, shape)
    style.ring?.let { m = m.border(it, shape) }
    style.underline?.let { m = m.slidingUnderline(it, style.underlineHeight, style.underlineSlideSec) }
    return m
}

/** Content colour on a row: the theme's on-fill colour while its focus fill shows, else [color]. */
fun contentColor(style: ThemedRowFocus?, focused: Boolean, color: Color): Color =
    if (style != null && focused && style.windowFocused && style.fill != null) style.onFill ?: color else color
