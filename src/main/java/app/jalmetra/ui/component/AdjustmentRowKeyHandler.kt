/*
 * Turns key-down events on a focused row into lock changes and value steps. The lock lives in a
 * shared MutableState, so the row's UI and this handler read the same flag. Returning true
 * consumes the event. Any key it does not act on returns false, so other handlers can take it.
 */
package app.jalmetra.ui.component

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import timber.log.Timber

/**
 * The A button locks the row for adjustment. While it is locked, left and right
 * call [onDecrease] and [onIncrease], and B (or Back under input bypass) unlocks it.
 */
internal class AdjustmentRowKeyHandler(
    private val inputBypass: ImmersiveInputBypass,
    private val isFocusedState: State<Boolean>,
    private val title: String,
    private val isAdjustmentLockedState: MutableState<Boolean>,
    private val onDecrease: () -> Unit,
    private val onIncrease: () -> Unit,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = onKeyEvent(event.nativeKeyEvent)

    private fun onKeyEvent(keyEvent: android.view.KeyEvent): Boolean {
        // Release events are ignored and not consumed.
        if (keyEvent.action != android.view.KeyEvent.ACTION_DOWN) return false
        if (!isFocusedState.value) return false
        when {
            keyEvent.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_A &&
                (!inputBypass.active || !isAdjustmentLockedState.value) -> {
                // With bypass on, A only moves the row from unlocked to locked, and a second A
                // falls through unconsumed. With bypass off, A toggles, so a locked true becomes
                // false.
                val targetState = if (inputBypass.active) {
                    true
                } else {
                    !isAdjustmentLockedState.value
                }
                isAdjustmentLockedState.value = targetState
                Timber.i(
                    "QuickMenu: row '%s' lock now %b",
                    title,
                    isAdjustmentLockedState.value,
                )
            }
            // Branches are checked in order. With bypass off, a locked A press is taken by the
            // toggle branch above before B or Back is checked.
            isAdjustmentLockedState.value &&
                (keyEvent.keyCode == android.view.KeyEvent.KEYCODE_BUTTON_B ||
                    (inputBypass.active && keyEvent.keyCode == android.view.KeyEvent.KEYCODE_BACK)) -> {
                isAdjustmentLockedState.value = false
            }
            isAdjustmentLockedState.value &&
                keyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT -> onDecrease()
            isAdjustmentLockedState.value &&
                keyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> onIncrease()
            else -> return false
        }
        return true
    }
}
