/*
 * Maps key-down events on a focused item row to a click or a focus move, returning true only when
 * it acted and leaving other keys and key-ups to other handlers.
 */
package app.jalmetra.ui.component

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

/**
 * Confirm keys run [onClick]; right moves focus to the secondary action when there is one.
 */
internal class ItemRowKeyHandler(
    private val isFocusedState: State<Boolean>,
    private val onClick: () -> Unit,
    private val hasSecondaryAction: Boolean,
    private val secondaryFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = onKeyEvent(event.nativeKeyEvent)

    private fun onKeyEvent(keyEvent: android.view.KeyEvent): Boolean {
        if (keyEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
        if (!isFocusedState.value) return false
        return when (keyEvent.keyCode) {
            // These three confirm keys cover gamepad, D-pad and keyboard input.
            android.view.KeyEvent.KEYCODE_BUTTON_A,
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            -> {
                onClick()
                true
            }
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Without a secondary action, right is not consumed, so default focus movement can
                // still handle it.
                if (hasSecondaryAction) {
                    secondaryFocusRequester.requestFocus()
                    true
                } else false
            }
            else -> false
        }
    }
}
