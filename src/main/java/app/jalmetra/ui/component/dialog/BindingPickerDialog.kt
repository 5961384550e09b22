package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.steamcontroller.EditActivator
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.OutputKind
import com.caltania.xserver.XKeycode
import com.caltania.xserver.XKeycode.*

/** An action set as the binding picker offers it: a set to switch to, or a layer to apply. */
data class EditActionSet(val id: String, val name: String, val isLayer: Boolean)

/** The binding picker's tabs. */
enum class CmdTab(val label: String) {
    KEYBOARD("Keyboard"),
    NUMPAD("Numpad"),
    MOUSE("Mouse"),
    GAMEPAD("Gamepad"),
    ACTION_SETS("Action sets"),
    ADVANCED("Advanced"),
}

internal val KB_ROWS: List<List<XKeycode>> = listOf(
    listOf(KEY_ESC, KEY_1, KEY_2, KEY_3, KEY_4, KEY_5, KEY_6, KEY_7, KEY_8, KEY_9, KEY_0, KEY_BKSP),
    listOf(KEY_TAB, KEY_Q, KEY_W, KEY_E, KEY_R, KEY_T, KEY_Y, KEY_U, KEY_I, KEY_O, KEY_P),
    listOf(KEY_A, KEY_S, KEY_D, KEY_F, KEY_G, KEY_H, KEY_J, KEY_K, KEY_L, KEY_ENTER),
    listOf(KEY_SHIFT_L, KEY_Z, KEY_X, KEY_C, KEY_V, KEY_B, KEY_N, KEY_M),
    listOf(KEY_CTRL_L, KEY_ALT_L, KEY_SPACE, KEY_LEFT, KEY_UP, KEY_DOWN, KEY_RIGHT),
)

internal val NUMPAD_ROWS: List<List<XKeycode>> = listOf(
    listOf(KEY_KP_DIVIDE, KEY_KP_MULTIPLY, KEY_KP_SUBTRACT),
    listOf(KEY_KP_7, KEY_KP_8, KEY_KP_9, KEY_KP_ADD),
    listOf(KEY_KP_4, KEY_KP_5, KEY_KP_6),
    listOf(KEY_KP_1, KEY_KP_2, KEY_KP_3, KEY_KP_ENTER),
    listOf(KEY_KP_0, KEY_KP_DEL),
)

@Composable
internal fun CmdTabRow(tabs: List<CmdTab>, selected: CmdTab, onSelect: (CmdTab) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { tab -> ScChip(tab.label, tab == selected, onClick = { onSelect(tab) }) }
    }
}

@Composable
internal fun MouseCommands(nav: ScNavState, kindState: MutableState<OutputKind>, mouseButtonState: MutableState<String>) =
    BindingPickerMouseButtons(nav, kindState, mouseButtonState)()

@Composable
internal fun DpadCommands(nav: ScNavState, kindState: MutableState<OutputKind>, selected: Int, onPick: (Int) -> Unit) {
    DPAD_LABELS.forEachIndexed { i, label ->
        ScNavItem(nav, 0, i, onClick = { onPick(i) }) {
            ScChip(label, kindState.value == OutputKind.GAMEPAD_DPAD && selected == i, onClick = { onPick(i) })
        }
    }
}

@Composable
internal fun ActionSetCommands(actionSets: List<EditActionSet>, nav: ScNavState, kindState: MutableState<OutputKind>, selected: String?, onPick: (String) -> Unit) {
    actionSets.filterNot { it.isLayer }.forEachIndexed { i, set ->
        ScNavItem(nav, 0, i, onClick = { onPick(set.id) }) {
            ScChip(set.name, kindState.value == OutputKind.SWITCH_ACTION_SET && selected == set.id, onClick = { onPick(set.id) })
        }
    }
}

@Composable
internal fun LayerCommands(actionSets: List<EditActionSet>, nav: ScNavState, kindState: MutableState<OutputKind>, selectedId: String?, onPick: (String) -> Unit) {
    actionSets.filter { it.isLayer }.forEachIndexed { i, set ->
        ScNavItem(nav, 2, i, onClick = { onPick(set.id) }) {
            ScChip(set.name, kindState.value == OutputKind.LAYER_OP && selectedId == set.id, onClick = { onPick(set.id) })
        }
    }
}

/** Commands that drive the app rather than the game: the keyboard, the quick menu, centring the mouse. */
@Composable
internal fun AdvancedCommands(nav: ScNavState, kindState: MutableState<OutputKind>) {
    listOf(
        OutputKind.SHOW_KEYBOARD to "Show keyboard",
        OutputKind.OPEN_QUICK_MENU to "Open quick menu",
        OutputKind.MOUSE_NUDGE to "Center mouse",
    ).forEachIndexed { i, (kind, label) ->
        ScNavItem(nav, 0, i, onClick = { kindState.value = kind }) {
            ScChip(label, kindState.value == kind, onClick = { kindState.value = kind })
        }
    }
}

/** The binding the picker's staged choices make; fields the [kind] does not read keep their staged values. */
internal fun stagedBinding(
    kind: OutputKind,
    keyName: String?,
    modifiers: Set<String>,
    gamepadIdx: Int,
    dpadIndex: Int,
    mouseButton: String,
    targetSetId: String?,
    layerId: String?,
    layerOp: String,
    activator: EditActivator,
    activatorMs: Int,
) = EditBinding(
    kind = kind,
    key = keyName,
    modifiers = modifiers,
    gamepadIdx = gamepadIdx,
    dpadIndex = dpadIndex,
    mouseButton = mouseButton,
    targetSetId = targetSetId,
    layerId = layerId,
    layerOp = layerOp,
    activator = activator,
    activatorMs = activatorMs,
)

private fun tabFor(b: EditBinding): CmdTab = when (b.kind) {
    OutputKind.KEY -> if (b.key?.startsWith("KEY_KP_") == true) CmdTab.NUMPAD else CmdTab.KEYBOARD
    OutputKind.MOUSE_BUTTON -> CmdTab.MOUSE
    OutputKind.GAMEPAD_BUTTON, OutputKind.GAMEPAD_DPAD -> CmdTab.GAMEPAD
    OutputKind.SWITCH_ACTION_SET -> CmdTab.ACTION_SETS
    OutputKind.LAYER_OP, OutputKind.SHOW_KEYBOARD, OutputKind.OPEN_QUICK_MENU, OutputKind.MOUSE_NUDGE -> CmdTab.ADVANCED
    OutputKind.NONE, OutputKind.INHERIT -> CmdTab.KEYBOARD
}

/**
 * Picks the command for one source, starting from [current]: a key with modifiers, a mouse or
 * gamepad button, an action set or layer, or an app command, with its activator when
 * [showActivator]. Apply hands the staged binding to [onApply]; Cancel keeps [current].
 */
@Composable
fun BindingPickerDialog(
    title: String,
    current: EditBinding,
    actionSets: List<EditActionSet>,
    onDismiss: () -> Unit,
    onApply: (EditBinding) -> Unit,
    showActivator: Boolean = true,
) {
    val nav = remember { ScNavState() }
    val kind = remember { mutableStateOf(current.kind) }
    val tab = remember { mutableStateOf(tabFor(current)) }
    val modifiers = remember { mutableStateOf(current.modifiers) }
    val keyName = remember { mutableStateOf(current.key) }
    val mouseButton = remember { mutableStateOf(current.mouseButton) }
    val gamepadIdx = remember { mutableStateOf(current.gamepadIdx) }
    val dpadIndex = remember { mutableStateOf(current.dpadIndex) }
    val targetSetId = remember { mutableStateOf(current.targetSetId) }
    val layerOp = remember { mutableStateOf(current.layerOp) }
    val layerId = remember { mutableStateOf(current.layerId) }
    val activator = remember { mutableStateOf(current.activator) }
    val activatorMs = remember { mutableIntStateOf(current.activatorMs) }
    ScPageDialog(
        title = title,
        onDismiss = onDismiss,
        onApply = {
            val staged = stagedBinding(
                kind.value, keyName.value, modifiers.value, gamepadIdx.value, dpadIndex.value, mouseButton.value,
                targetSetId.value, layerId.value, layerOp.value, activator.value, activatorMs.intValue,
            )
            onApply(staged.copy(nudgeDx = current.nudgeDx, nudgeDy = current.nudgeDy, inheritDesc = current.inheritDesc))
        },
    ) {
        BindingPickerDialogBody(
            headerContent = null,
            current = current,
            tabs = CmdTab.entries,
            pkNav = nav,
            actionSets = actionSets,
            showActivator = showActivator,
            applyLine = 100,
            kindState = kind,
            tabState = tab,
            modifiersState = modifiers,
            keyNameState = keyName,
            mouseButtonState = mouseButton,
            gamepadIdxState = gamepadIdx,
            dpadIndexState = dpadIndex,
            targetSetIdState = targetSetId,
            layerOpState = layerOp,
            layerIdState = layerId,
            activatorState = activator,
            activatorMsState = activatorMs,
        )
    }
}
