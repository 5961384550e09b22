/*
 * Holds switch colors: the on track takes a brush, the off track a plain color.
 */
package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class ThemedSwitchStyle(
    val trackOn: Brush,
    val trackOff: Color,
    val thumbOn: Color,
    val thumbOff: Color,
)
