/*
 * Holds one theme's focus treatment: a ring with two colors and flags for sweep and blink, plus an
 * optional glow, fill and underline.
 */
package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import app.jalmetra.theme.ThemeFill

/**
 * The underline height is a plain Dp even when underline is null.
 */
data class ThemedFocusStyle(
    val ringWidth: Dp,
    val ringColor: Color,
    val ringColorAlt: Color,
    val sweep: Boolean,
    val glow: Dp?,
    val fill: ThemeFill?,
    val onFill: Color?,
    val underline: Brush?,
    val underlineHeight: Dp,
    val blink: Boolean,
)
