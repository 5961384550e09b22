package app.jalmetra.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min

import app.jalmetra.ui.component.LastInput

/**
 * This panel width, but never more than [fraction] of the screen width, so side panels still fit
 * on small screens.
 */
@Composable
fun Dp.adaptivePanelWidth(fraction: Float = 0.85f): Dp {
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    return min(this, screenWidth * fraction)
}

/** Screen-edge padding that grows with the screen width. */
object AdaptivePadding {
    @Composable
    fun horizontal(): Dp {
        val width = LocalConfiguration.current.screenWidthDp
        return when {
            width < 600 -> 16.dp
            width < 840 -> 32.dp
            else -> 48.dp
        }
    }
}

/**
 * True while the app is driven by a gamepad or keyboard (the last input mode the focused control
 * reported), so button hints are worth showing.
 */
@Composable
fun shouldShowGamepadUI(): Boolean = LastInput.keyboard
