package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import app.jalmetra.theme.ThemeFill

/** The focus treatment a row renders for a theme. */
data class ThemedRowFocus(
    val fill: ThemeFill?,
    val onFill: Color?,
    val underline: Brush?,
    val underlineHeight: Dp,
    val ring: BorderStroke?,
    val underlineSlideSec: Float?,
    val windowFocused: Boolean,
)
