/*
 * Turns D-pad left and right key-down events into a one-step change of the slider value through
 * adjustValue, with direction -1 or 1. It consumes only those two keys and passes every other
 * event on.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Key handler for ±adjusting the slider with the D-pad.
 */
internal class SettingsSliderKeyHandler(
    private val value: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val adjustmentStep: Float,
    private val onValueChange: (Float) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events are ignored so each press adjusts once rather than twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // Returning true consumes the event, so focus does not move out of the row
                // sideways.
                adjustValue(value, valueRange, adjustmentStep, onValueChange, -1)
                true
            }
            Key.DirectionRight -> {
                adjustValue(value, valueRange, adjustmentStep, onValueChange, 1)
                true
            }
            else -> false
        }
    }
}
