package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.jalmetra.steamcontroller.AnalogMode
import app.jalmetra.steamcontroller.EditAnalog
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.EditMenuSlot

/**
 * Edits one stick or pad, starting from [analog] (a surface with no settings starts from its
 * first mode) and its [click] binding: the mode and the settings that mode reads, d-pad
 * directions, menu slots and the click, each binding through the binding picker. Apply hands the
 * surface and click on to [onApply].
 */
@Composable
internal fun AnalogPickerDialog(
    surface: AnalogSurface,
    analog: EditAnalog?,
    click: EditBinding?,
    actionSets: List<EditActionSet>,
    onDismiss: () -> Unit,
    onApply: (EditAnalog, EditBinding?) -> Unit,
) {
    val start = analog ?: EditAnalog(mode = surface.modes().first())
    val nav = remember { ScNavState() }
    val modeKey = remember { mutableStateOf(start.mode.name) }
    val sens = remember { mutableIntStateOf(start.sensitivity) }
    val dead = remember { mutableIntStateOf(start.deadzone) }
    val smoothing = remember { mutableIntStateOf(start.smoothing) }
    val jitter = remember { mutableIntStateOf(start.jitter) }
    val scrollStep = remember { mutableIntStateOf(start.scrollStep) }
    val outStick = remember { mutableStateOf(start.outputStick) }
    val curve = remember { mutableStateOf(start.curve) }
    val invertY = remember { mutableStateOf(start.invertY) }
    val dirs = listOf(start.up, start.down, start.left, start.right).map { remember { mutableStateOf(it) } }
    val editingDir = remember { mutableStateOf<String?>(null) }
    val cols = remember { mutableIntStateOf(start.cols) }
    val rows = remember { mutableIntStateOf(start.rows) }
    val hold = remember { mutableStateOf(start.hold) }
    val onClick = remember { mutableStateOf(start.onClick) }
    val directional = remember { mutableStateOf(start.directional) }
    val editingSlot = remember { mutableStateOf<Int?>(null) }
    val center = remember { mutableStateOf(start.center) }
    val slots = remember { mutableStateOf(start.slots) }
    val editingClick = remember { mutableStateOf(false) }
    val clickBind = remember { mutableStateOf(click) }

    val mode = AnalogMode.valueOf(modeKey.value)
    ScPageDialog(
        title = surface.label,
        onDismiss = onDismiss,
        onApply = {
            onApply(
                EditAnalog(
                    mode = mode, sensitivity = sens.intValue, deadzone = dead.intValue, smoothing = smoothing.intValue,
                    jitter = jitter.intValue, scrollStep = scrollStep.intValue, outputStick = outStick.value, curve = curve.value,
                    invertY = invertY.value, up = dirs[0].value, down = dirs[1].value, left = dirs[2].value, right = dirs[3].value,
                    cols = cols.intValue, rows = rows.intValue, hold = hold.value, onClick = onClick.value,
                    directional = directional.value, center = center.value, slots = slots.value,
                ),
                clickBind.value,
            )
        },
    ) {
        AnalogPickerDialogContent(
            modeOptions = surface.modes().map { it.name to ScActionLabels.modeLabel(it) },
            nav = nav,
            showSens = mode == AnalogMode.MOUSE || mode == AnalogMode.FLICK_STICK,
            showDead = mode == AnalogMode.JOYSTICK || mode == AnalogMode.FLICK_STICK || mode == AnalogMode.DPAD,
            showTouchFeel = mode == AnalogMode.MOUSE && !surface.isStick,
            mode = mode,
            showCurve = mode == AnalogMode.JOYSTICK,
            showInvert = mode in setOf(AnalogMode.JOYSTICK, AnalogMode.MOUSE, AnalogMode.FLICK_STICK, AnalogMode.SCROLL_WHEEL),
            isMenu = mode in setOf(AnalogMode.RADIAL, AnalogMode.TOUCH_MENU, AnalogMode.BUTTON_PAD),
            isGrid = mode == AnalogMode.TOUCH_MENU || mode == AnalogMode.BUTTON_PAD,
            surface = surface,
            modeKeyDelegate = modeKey,
            sensDelegate = sens,
            deadDelegate = dead,
            smoothingPctDelegate = smoothing,
            jitterDelegate = jitter,
            scrollStepDelegate = scrollStep,
            outStickDelegate = outStick,
            curveDelegate = curve,
            invertYDelegate = invertY,
            dUpDelegate = dirs[0],
            dDownDelegate = dirs[1],
            dLeftDelegate = dirs[2],
            dRightDelegate = dirs[3],
            editingDirDelegate = editingDir,
            menuColsDelegate = cols,
            menuRowsDelegate = rows,
            menuHoldDelegate = hold,
            menuOnClickDelegate = onClick,
            menuDirectionalDelegate = directional,
            editingSlotDelegate = editingSlot,
            menuCenterDelegate = center,
            slotsDelegate = slots,
            editingClickDelegate = editingClick,
            clickBindDelegate = clickBind,
        )
    }

    // The direction, slot and click rows only name what to bind; the binding picker sets it.
    editingDir.value?.let { dir ->
        val target: MutableState<EditBinding?> = dirs[listOf("UP", "DOWN", "LEFT", "RIGHT").indexOf(dir)]
        BindingPickerDialog(dir, target.value ?: EditBinding(), actionSets, onDismiss = { editingDir.value = null }, onApply = {
            target.value = it
            editingDir.value = null
        })
    }
    editingSlot.value?.let { idx ->
        val current = if (idx < 0) center.value else slots.value.getOrNull(idx)?.binding
        BindingPickerDialog(if (idx < 0) "Center" else "Slot ${idx + 1}", current ?: EditBinding(), actionSets, onDismiss = { editingSlot.value = null }, onApply = { b ->
            if (idx < 0) {
                center.value = b
            } else {
                slots.value = slots.value.mapIndexed { i, s -> if (i == idx) EditMenuSlot(b.shortLabel(), b) else s }
            }
            editingSlot.value = null
        })
    }
    if (editingClick.value) {
        BindingPickerDialog(if (surface.isStick) "Stick click" else "Pad click", clickBind.value ?: EditBinding(), actionSets,
            onDismiss = { editingClick.value = false },
            onApply = {
                clickBind.value = it
                editingClick.value = false
            },
        )
    }
}
