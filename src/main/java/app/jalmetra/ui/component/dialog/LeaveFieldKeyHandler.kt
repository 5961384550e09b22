/*
 * Decides for each key event whether to consume it (true) or pass it on (false). Keys from a
 * device reporting gamepad or joystick sources count as pad keys, and while the soft keyboard is
 * visible all other keys pass on. A pad's A or D-pad center sets the shared padKeyboardOpen flag
 * on key down. Up and Down move focus, and B is consumed only while the keyboard is visible.
 */
package app.jalmetra.ui.component.dialog

import android.view.InputDevice
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

// While the soft keyboard is up, only gamepad keys may leave the field.
private class LeaveFieldKeyHandler(
    private val imeVisible: Boolean,
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val padKeyboardOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Events with no device get source 0, so they never count as a pad.
        val sources = event.nativeKeyEvent.device?.sources ?: 0
        // Comparing with the whole constant means the shared button-class bit alone does not
        // qualify.
        val isGamepad = (sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        if (imeVisible && !isGamepad) {
            return false
        }

        if (isGamepad) {
            when (event.key) {
                // Hide the system keyboard and mark the pad keyboard as open.
                Key.ButtonA, Key.DirectionCenter -> {
                    if (event.type == KeyEventType.KeyDown) {
                        keyboard?.hide()
                        padKeyboardOpen.value = true
                    }
                    // Consuming KeyUp too keeps the release from reaching the field.
                    return true
                }
                else -> Unit
            }
        }

        // B with the keyboard up only hides the keyboard, without moving focus.
        val direction = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            Key.ButtonB -> if (imeVisible) null else return false
            else -> return false
        }
        // Focus moves only on KeyDown, but KeyUp of the same keys is still consumed.
        if (event.type == KeyEventType.KeyDown) {
            if (direction != null) {
                focusManager.moveFocus(direction)
            }
            if (isGamepad) {
                keyboard?.hide()
            }
        }
        return true
    }
}
