/*
 * Renders the body of a binding picker dialog: an optional header, a note on what the current
 * binding keeps, a tab row with the command controls for the chosen tab, then a summary of the
 * staged binding, activator settings and a Clear button. The caller owns every choice through the
 * MutableState holders passed in, so picks write straight into that state and the summary and
 * activator section recompose from it. The pick handlers shown here set kindState together with
 * the detail state for that kind. pkNav goes to each control with a row index, so the tabs share
 * one set of navigation rows.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.steamcontroller.EditActivator
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.OutputKind

/**
 * applyLine is the navigation row of the Clear button, and the activator dropdown takes the row
 * just above it, applyLine - 1.
 */
@Composable
internal fun ColumnScope.BindingPickerDialogBody(
    headerContent: (@Composable () -> Unit)?,
    current: EditBinding,
    tabs: List<CmdTab>,
    pkNav: ScNavState,
    actionSets: List<EditActionSet>,
    showActivator: Boolean,
    applyLine: Int,
    kindState: MutableState<OutputKind>,
    tabState: MutableState<CmdTab>,
    modifiersState: MutableState<Set<String>>,
    keyNameState: MutableState<String?>,
    mouseButtonState: MutableState<String>,
    gamepadIdxState: MutableState<Int>,
    dpadIndexState: MutableState<Int>,
    targetSetIdState: MutableState<String?>,
    layerOpState: MutableState<String>,
    layerIdState: MutableState<String?>,
    activatorState: MutableState<EditActivator>,
    activatorMsState: MutableIntState,
) {
    headerContent?.invoke()

    // Describes what the current binding keeps when no new command is picked.
    val inheritDesc = when (kindState.value) {
        OutputKind.INHERIT -> current.inheritDesc
        // A nudge of (0,0) reads "Center (no-op mouse nudge)", while (3,-2) reads "Mouse nudge
        // (3,-2)".
        OutputKind.MOUSE_NUDGE -> if (current.nudgeDx == 0 && current.nudgeDy == 0) "Center (no-op mouse nudge)" else "Mouse nudge (${current.nudgeDx},${current.nudgeDy})"
        else -> ""
    }
    // Other kinds yield an empty description, and INHERIT may carry a blank one; in both cases no
    // note is shown.
    if (inheritDesc.isNotBlank()) {
        Text(
            text = "Keeps: $inheritDesc. Pick a command to replace it, or Cancel to keep it.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    CmdTabRow(tabs, tabState.value) { tabState.value = it }
    Spacer(Modifier.height(10.dp))

    when (tabState.value) {
        CmdTab.KEYBOARD -> {
            // Toggling takes the set difference or union, so a second tap on a modifier removes
            // it; modifiers are row 0 and keys start at row 1.
            ModifierRow(modifiersState.value, nav = pkNav, nextRow = 0, onToggle = { m -> modifiersState.value = if (m in modifiersState.value) modifiersState.value - m else modifiersState.value + m })
            Spacer(Modifier.height(6.dp))
            // A key is highlighted only while the kind is KEY, so a key name left from an earlier
            // pick is not shown as selected under another kind.
            KeyGrid(KB_ROWS, selected = if (kindState.value == OutputKind.KEY) keyNameState.value else null, nav = pkNav, nextRow = 1, onPick = { kindState.value = OutputKind.KEY; keyNameState.value = it })
        }
        CmdTab.NUMPAD -> {
            // Modifiers use the same state as the keyboard tab, so they carry over when switching
            // between the two tabs.
            ModifierRow(modifiersState.value, nav = pkNav, nextRow = 0, onToggle = { m -> modifiersState.value = if (m in modifiersState.value) modifiersState.value - m else modifiersState.value + m })
            Spacer(Modifier.height(6.dp))
            KeyGrid(NUMPAD_ROWS, selected = if (kindState.value == OutputKind.KEY) keyNameState.value else null, nav = pkNav, nextRow = 1, onPick = { kindState.value = OutputKind.KEY; keyNameState.value = it })
        }
        CmdTab.MOUSE -> CmdFlow { MouseCommands(nav = pkNav, kindState = kindState, mouseButtonState = mouseButtonState) }
        CmdTab.GAMEPAD -> {
            ScSectionHeader("Buttons")
            // BindingPickerGamepadButtons is called first and the composable it returns is then
            // invoked by the trailing parentheses.
            CmdFlow { BindingPickerGamepadButtons(pkNav, kindState, gamepadIdxState)() }
            Spacer(Modifier.height(6.dp))
            ScSectionHeader("D-Pad")
            // A d-pad pick switches the kind to GAMEPAD_DPAD and stores the chosen index.
            CmdFlow { DpadCommands(nav = pkNav, kindState = kindState, selected = dpadIndexState.value) { kindState.value = OutputKind.GAMEPAD_DPAD; dpadIndexState.value = it } }
        }
        CmdTab.ACTION_SETS -> {
            ScSectionHeader("Switch to action set")
            CmdFlow { ActionSetCommands(actionSets = actionSets, nav = pkNav, kindState = kindState, selected = targetSetIdState.value) { kindState.value = OutputKind.SWITCH_ACTION_SET; targetSetIdState.value = it } }
        }
        CmdTab.ADVANCED -> {
            ScSectionHeader("Controller actions")
            CmdFlow { AdvancedCommands(nav = pkNav, kindState = kindState) }
            Spacer(Modifier.height(8.dp))
            ScSectionHeader("Action layer")
            // With no action sets, only a hint is shown and layerOpState and layerIdState keep
            // their values.
            if (actionSets.isEmpty()) {
                Text("No layers available — mark a set as a layer in the editor first.", style = MaterialTheme.typography.bodySmall)
            } else {
                // The dropdown stores the key, such as "ADD", not the label shown beside it; it
                // sits on navigation row 1.
                LabeledDropdown("Operation", listOf("HOLD" to "Hold while pressed", "ADD" to "Add (toggle on)", "REMOVE" to "Remove (toggle off)"), layerOpState.value, pkNav, 1) { layerOpState.value = it }
                Spacer(Modifier.height(4.dp))
                // Picking a layer sets the kind to LAYER_OP; the operation comes from layerOpState
                // when the staged binding is built.
                CmdFlow { LayerCommands(actionSets = actionSets, nav = pkNav, kindState = kindState, selectedId = layerIdState.value) { kindState.value = OutputKind.LAYER_OP; layerIdState.value = it } }
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))

    // Summary of the staged binding, followed by the activator settings.
    val staged = stagedBinding(kindState.value, keyNameState.value, modifiersState.value, gamepadIdxState.value, dpadIndexState.value, mouseButtonState.value, targetSetIdState.value, layerIdState.value, layerOpState.value, activatorState.value, activatorMsState.intValue)
    Text("Selected: ${summarize(staged)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)

    // Activator controls are hidden for NONE, so pressing Clear also hides them.
    if (showActivator && kindState.value != OutputKind.NONE) {
        Spacer(Modifier.height(8.dp))
        // Choosing an activator resets the timing to that activator's default, discarding any
        // custom value.
        LabeledDropdown("Activator", EditActivator.entries.map { it to uiLabel(it) }, activatorState.value, pkNav, applyLine - 1) { activatorState.value = it; activatorMsState.intValue = defaultMs(it) }
        timingLabel(activatorState.value)?.let { label ->
            Spacer(Modifier.height(8.dp))
            // A stored value of 0 or less shows the activator's default instead; the slider spans
            // 40 to 1000 ms.
            AnalogSlider(label, if (activatorMsState.intValue > 0) activatorMsState.intValue else defaultMs(activatorState.value), 40, 1000, " ms", onChange = { activatorMsState.intValue = it })
        }
    }

    // Clear changes only the kind; key, button, index and layer states keep their values.
    val clear = { kindState.value = OutputKind.NONE }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider()
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        // Both the navigation item and the button call clear, so activating the item through pkNav
        // and tapping the button have the same effect.
        ScNavItem(pkNav, applyLine, 0, onClick = clear) { TextButton(onClick = clear) { Text("Clear") } }
    }
}
