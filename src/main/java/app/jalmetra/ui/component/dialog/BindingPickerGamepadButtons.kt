/*
 * Shows one chip for each entry of ScEditableProfile.GAMEPAD_BUTTONS, each wrapped in an ScNavItem
 * that gets 0 and the entry's list position. A click writes the gamepad-button kind and the
 * entry's idx into the two shared states, and a chip is marked selected only when both states
 * match it.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScEditableProfile

/** Virtual gamepad button chips for the binding picker, one nav item per button. */
internal class BindingPickerGamepadButtons(
    private val pkNav: ScNavState,
    private val kindState: MutableState<OutputKind>,
    private val gamepadIdxState: MutableState<Int>,
) {

    @Composable
    operator fun invoke() {
        ScEditableProfile.GAMEPAD_BUTTONS.toList().forEachIndexed { index, (idx, label) ->
            val onClick = remember(idx) { {
                kindState.value       = OutputKind.GAMEPAD_BUTTON
                gamepadIdxState.value = idx
            } }
            ScNavItem(pkNav, 0, index,
                onClick = onClick) {
                val selected = kindState.value == OutputKind.GAMEPAD_BUTTON &&
                    gamepadIdxState.value == idx
                // Only a leading "Pad " is stripped, and labels without that prefix are shown
                // unchanged.
                ScChip(label.removePrefix("Pad "), selected, onClick = onClick)
            }
        }
    }
}
