/*
 * Holds a text outline's width, color and blur, with both sizes in Dp.
 */
package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class ThemedTextOutline(
    val width: Dp,
    val color: Color,
    val blur: Dp,
)
