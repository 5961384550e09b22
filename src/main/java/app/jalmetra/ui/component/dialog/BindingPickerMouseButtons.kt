/*
 * Shows one chip for each MOUSE_CMDS entry, each wrapped in an ScNavItem that gets 0 and the
 * entry's list position. A click sets the mouse-button kind and stores the entry's name, and
 * selection needs both states to match.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.OutputKind

/** Mouse button chips for the binding picker, one nav item per command. */
internal class BindingPickerMouseButtons(
    private val pkNav: ScNavState,
    private val kindState: MutableState<OutputKind>,
    private val mouseButtonState: MutableState<String>,
) {

    @Composable
    operator fun invoke() {
        MOUSE_CMDS.toList().forEachIndexed { index, (name, label) ->
            val onClick = remember(name) { {
                kindState.value = OutputKind.MOUSE_BUTTON
                mouseButtonState.value = name
            } }
            ScNavItem(pkNav, 0, index,
                onClick = onClick) {
                // Checking the kind as well stops a leftover name from lighting a chip after
                // another output kind has been chosen.
                val selected = kindState.value == OutputKind.MOUSE_BUTTON &&
                    mouseButtonState.value == name
                ScChip(label, selected, onClick = onClick)
            }
        }
    }
}
