package app.jalmetra.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import app.jalmetra.theme.ThemeFill

// Header/footer bar style.
data class ThemedBarStyle(
    val themed: Boolean,
    val color: Color,
    val fill: ThemeFill?,
    val border: BorderStroke?,
    val glowColor: Color?,
    val glow: Dp,
    val blur: Dp,
    val contentColor: Color,
    val heightScale: Float,
)
