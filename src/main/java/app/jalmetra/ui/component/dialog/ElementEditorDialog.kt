package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsMenuLink
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColors
import com.caltania.inputcontrols.Binding
import com.caltania.inputcontrols.BindingCombo
import com.caltania.inputcontrols.ControlElement
import com.caltania.widget.InputControlsView
import java.util.Locale

private val RANGE_TYPE_LABELS = listOf("Letters", "Digits", "Function keys")

/** A combo as the editor shows it: its keys without the KEY_ prefix, or "Unbound". */
internal fun comboLabel(combo: BindingCombo): String =
    combo.bindings.joinToString(" + ") { it.name.removePrefix("KEY_") }.ifEmpty { "Unbound" }

/** The binding slots of an element type: a button's combo, the four directions of a pad or stick. */
private fun slotNames(type: ControlElement.Type): List<String> = when (type) {
    ControlElement.Type.BUTTON -> listOf("Press")
    ControlElement.Type.D_PAD, ControlElement.Type.STICK, ControlElement.Type.TRACKPAD -> listOf("Up", "Right", "Down", "Left")
    ControlElement.Type.RANGE_BUTTON, ControlElement.Type.SHOOTER_MODE -> emptyList()
}

private fun colorText(color: Int) = "#%08X".format(color)

private fun parseColor(text: String): Int? = text.removePrefix("#")
    .takeIf { (it.length == 6 || it.length == 8) && !it.startsWith('+') && !it.startsWith('-') }
    ?.toLongOrNull(16)?.let { if (text.removePrefix("#").length == 6) (it or 0xFF000000) else it }?.toInt()

/**
 * A binding was picked for slot [index], whose combo was [combo]: the element takes [newCombo] and
 * is redrawn, the picker ([bindingSlotToEdit]) closes, and the bindings group is rebuilt. A button
 * whose text the user has not edited shows its new binding. Picking the same combo changes nothing;
 * the result says whether the slot changed.
 */
fun bindingComboSelected(
    element: ControlElement,
    index: Int,
    combo: BindingCombo,
    view: InputControlsView,
    hasUnsavedChanges: MutableState<Boolean>,
    bindingSlotToEdit: MutableState<Int>,
    currentText: MutableState<String>,
    currentTextEdited: MutableState<Boolean>,
    bindingsRefreshKey: MutableIntState,
    newCombo: BindingCombo,
): Boolean {
    bindingSlotToEdit.value = -1
    if (newCombo == combo) return false
    element.setBindingAt(index, newCombo)
    view.invalidate()
    hasUnsavedChanges.value = true
    if (index == 0 && element.type == ControlElement.Type.BUTTON && !currentTextEdited.value) currentText.value = comboLabel(newCombo)
    bindingsRefreshKey.intValue++
    return true
}

/** Writes every pending edit into [element], redraws [view] and clears the unsaved flag. */
internal fun saveChanges(
    element: ControlElement,
    types: Array<ControlElement.Type>,
    movementTypeOptions: List<String>,
    lookTypeOptions: List<String>,
    rangeTypes: List<ControlElement.Range>,
    view: InputControlsView,
    currentScale: MutableFloatState,
    currentTextEdited: MutableState<Boolean>,
    originalText: MutableState<String>,
    currentText: MutableState<String>,
    currentTypeIndex: MutableIntState,
    currentShape: MutableState<ControlElement.Shape>,
    currentMovementTypeIndex: MutableIntState,
    currentLookTypeIndex: MutableIntState,
    currentLookSensitivity: MutableFloatState,
    currentJoystickSize: MutableFloatState,
    currentRangeTypeIndex: MutableIntState,
    currentOrientation: MutableIntState,
    currentVisibleSegments: MutableIntState,
    currentScrollLocked: MutableState<Boolean>,
    currentToggleSwitch: MutableState<Boolean>,
    currentButtonColor: MutableIntState,
    currentButtonActiveColor: MutableIntState,
    currentButtonActiveColorCustom: MutableState<Boolean>,
    currentButtonOpacityInherited: MutableState<Boolean>,
    currentButtonOpacity: MutableFloatState,
    currentButtonStrokeScale: MutableFloatState,
    currentLegacyShooterLookThrough: MutableState<Boolean>,
    currentLookThrough: MutableState<Boolean>,
    hasUnsavedChanges: MutableState<Boolean>,
) {
    element.type = types[currentTypeIndex.intValue]
    // Text the user never touched stays as the element had it, so a button keeps showing its binding.
    if (currentTextEdited.value) {
        element.text = currentText.value
        originalText.value = currentText.value
        currentTextEdited.value = false
    }
    element.shape = currentShape.value
    element.scale = currentScale.floatValue
    element.range = rangeTypes[currentRangeTypeIndex.intValue]
    element.orientation = currentOrientation.intValue
    element.visibleSegments = currentVisibleSegments.intValue
    element.isScrollLocked = currentScrollLocked.value
    element.isToggleSwitch = currentToggleSwitch.value
    element.color = currentButtonColor.intValue
    element.isActiveColorCustom = currentButtonActiveColorCustom.value
    element.activeColor = if (currentButtonActiveColorCustom.value) currentButtonActiveColor.intValue else currentButtonColor.intValue
    element.isOpacityInherited = currentButtonOpacityInherited.value
    element.opacity = currentButtonOpacity.floatValue
    element.strokeScale = currentButtonStrokeScale.floatValue
    element.movementType = movementTypeOptions[currentMovementTypeIndex.intValue]
    element.lookType = lookTypeOptions[currentLookTypeIndex.intValue]
    element.lookSensitivity = currentLookSensitivity.floatValue
    element.joystickSize = currentJoystickSize.floatValue
    element.isLegacyShooterLookThrough = currentLegacyShooterLookThrough.value
    element.isLookThrough = currentLookThrough.value
    view.invalidate()
    hasUnsavedChanges.value = false
}

/** General: the text, the type (its binding slots follow it) and a button's shape. */
@Composable
internal fun ColumnScope.ElementEditorSection1(
    element: ControlElement,
    view: InputControlsView,
    currentText: MutableState<String>,
    initialDisplayText: String,
    currentTextEdited: MutableState<Boolean>,
    originalText: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>,
    currentTypeIndex: MutableIntState,
    currentShape: MutableState<ControlElement.Shape>,
    bindingsRefreshKey: MutableIntState,
) {
    val types = ControlElement.Type.entries
    NoExtractOutlinedTextField(
        value = currentText.value,
        onValueChange = {
            currentText.value = it
            currentTextEdited.value = it != originalText.value
            hasUnsavedChanges.value = true
        },
        label = { Text("Text") },
        placeholder = { Text(initialDisplayText) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
    SettingsListDropdown(
        value = currentTypeIndex.intValue,
        items = types.map { it.name.lowercase().replace('_', ' ').replaceFirstChar { c -> c.uppercase() } },
        onItemSelected = {
            currentTypeIndex.intValue = it
            hasUnsavedChanges.value = true
            // The binding slots depend on the type, so the bindings group is rebuilt.
            bindingsRefreshKey.intValue++
        },
        title = { Text("Type") },
        colors = settingsTileColors(),
    )
    if (types[currentTypeIndex.intValue] == ControlElement.Type.BUTTON) {
        val shapes = ControlElement.Shape.entries
        SettingsListDropdown(
            value = shapes.indexOf(currentShape.value),
            items = shapes.map { it.name.lowercase().replace('_', ' ') },
            onItemSelected = {
                currentShape.value = shapes[it]
                hasUnsavedChanges.value = true
            },
            title = { Text("Shape") },
            colors = settingsTileColors(),
        )
    }
}

/** Bindings: one row per slot of the element's type; a row opens the picker for its slot. */
@Composable
internal fun ColumnScope.ElementEditorSection2(
    element: ControlElement,
    view: InputControlsView,
    hasUnsavedChanges: MutableState<Boolean>,
    bindingsRefreshKey: MutableIntState,
    bindingSlotToEdit: MutableState<Int>,
) {
    val names = slotNames(element.type)
    if (names.isEmpty()) Text("This control has no bindings.", Modifier.padding(16.dp), style = MaterialTheme.typography.bodySmall)
    names.forEachIndexed { slot, name ->
        SettingsMenuLink(
            title = { Text(name) },
            subtitle = { Text(comboLabel(element.getBindingAt(slot))) },
            colors = settingsTileColors(),
            onClick = { bindingSlotToEdit.value = slot },
        )
    }
}

/** Range button: which keys it steps through, how many show, its direction and scroll lock. */
@Composable
internal fun ColumnScope.ElementEditorSection3(
    rangeTypeLabels: List<String>,
    element: ControlElement,
    view: InputControlsView,
    rangeTypes: List<ControlElement.Range>,
    currentRangeTypeIndex: MutableIntState,
    currentVisibleSegments: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    currentOrientation: MutableIntState,
    currentScrollLocked: MutableState<Boolean>,
) {
    SettingsListDropdown(
        value = currentRangeTypeIndex.intValue.coerceIn(0, rangeTypes.size - 1),
        items = rangeTypeLabels,
        onItemSelected = { currentRangeTypeIndex.intValue = it; hasUnsavedChanges.value = true },
        title = { Text("Keys") },
        colors = settingsTileColors(),
    )
    SettingsSliderBlock(
        title = "Visible keys",
        subtitle = "How many keys the button shows at once",
        value = currentVisibleSegments.intValue.toFloat(),
        valueRange = 1f..10f,
        valueText = currentVisibleSegments.intValue.toString(),
        onValueChange = { currentVisibleSegments.intValue = Math.round(it); hasUnsavedChanges.value = true },
        steps = 8,
        useAltColors = true,
    )
    SettingsListDropdown(
        value = currentOrientation.intValue.coerceIn(0, 1),
        items = listOf("Horizontal", "Vertical"),
        onItemSelected = { currentOrientation.intValue = it; hasUnsavedChanges.value = true },
        title = { Text("Orientation") },
        colors = settingsTileColors(),
    )
    SettingsSwitch(
        state = currentScrollLocked.value,
        title = { Text("Lock scrolling") },
        colors = settingsTileColors(),
        onCheckedChange = { currentScrollLocked.value = it; hasUnsavedChanges.value = true },
    )
}

/** Shooter mode: how the element moves and looks, the look sensitivity and the joystick size. */
@Composable
internal fun ColumnScope.ElementEditorSection4(
    movementTypeLabels: List<String>,
    lookTypeLabels: List<String>,
    currentMovementTypeIndex: MutableIntState,
    hasUnsavedChanges: MutableState<Boolean>,
    currentLookTypeIndex: MutableIntState,
    currentLookSensitivity: MutableFloatState,
    currentJoystickSize: MutableFloatState,
) {
    val locale = Locale.getDefault()
    SettingsListDropdown(
        value = currentMovementTypeIndex.intValue,
        items = movementTypeLabels,
        onItemSelected = { currentMovementTypeIndex.intValue = it; hasUnsavedChanges.value = true },
        title = { Text("Movement") },
        colors = settingsTileColors(),
    )
    SettingsListDropdown(
        value = currentLookTypeIndex.intValue,
        items = lookTypeLabels,
        onItemSelected = { currentLookTypeIndex.intValue = it; hasUnsavedChanges.value = true },
        title = { Text("Look") },
        colors = settingsTileColors(),
    )
    SettingsSliderBlock(
        title = "Look sensitivity", subtitle = "Camera speed for a drag", value = currentLookSensitivity.floatValue, valueRange = 0.1f..5f,
        valueText = multiplierText(currentLookSensitivity.floatValue, locale),
        onValueChange = { currentLookSensitivity.floatValue = it; hasUnsavedChanges.value = true }, useAltColors = true,
    )
    SettingsSliderBlock(
        title = "Joystick size", subtitle = "Size of the movement joystick", value = currentJoystickSize.floatValue, valueRange = 0.5f..3f,
        valueText = multiplierText(currentJoystickSize.floatValue, locale),
        onValueChange = { currentJoystickSize.floatValue = it; hasUnsavedChanges.value = true }, useAltColors = true,
    )
}

/** A colour row: its hex text, taken when it reads as a colour. */
@Composable
private fun ColorField(label: String, text: MutableState<String>, color: MutableIntState, hasUnsavedChanges: MutableState<Boolean>) {
    NoExtractOutlinedTextField(
        value = text.value,
        onValueChange = { t ->
            text.value = t
            parseColor(t)?.let {
                color.intValue = it
                hasUnsavedChanges.value = true
            }
        },
        label = { Text(label) },
        isError = parseColor(text.value) == null,
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/** Appearance: colours, opacity, stroke, size, and the behaviours of buttons and shooter zones. */
@Composable
internal fun ColumnScope.ElementEditorSection5(
    types: Array<ControlElement.Type>,
    element: ControlElement,
    currentTypeIndex: MutableIntState,
    currentText: MutableState<String>,
    currentShape: MutableState<ControlElement.Shape>,
    currentOrientation: MutableIntState,
    currentVisibleSegments: MutableIntState,
    currentButtonColor: MutableIntState,
    currentButtonActiveColor: MutableIntState,
    currentButtonOpacity: MutableFloatState,
    currentButtonStrokeScale: MutableFloatState,
    currentButtonColorText: MutableState<String>,
    hasUnsavedChanges: MutableState<Boolean>,
    currentButtonActiveColorText: MutableState<String>,
    currentButtonActiveColorCustom: MutableState<Boolean>,
    currentButtonOpacityInherited: MutableState<Boolean>,
    currentScale: MutableFloatState,
    showSizeAdjuster: MutableState<Boolean>,
    currentToggleSwitch: MutableState<Boolean>,
    currentLookThrough: MutableState<Boolean>,
    context: Context,
    view: InputControlsView,
    currentLegacyShooterLookThrough: MutableState<Boolean>,
) {
    val locale = Locale.getDefault()
    val type = types[currentTypeIndex.intValue]
    ColorField("Colour", currentButtonColorText, currentButtonColor, hasUnsavedChanges)
    SettingsSwitch(
        state = currentButtonActiveColorCustom.value,
        title = { Text("Own colour while pressed") },
        colors = settingsTileColors(),
        onCheckedChange = { currentButtonActiveColorCustom.value = it; hasUnsavedChanges.value = true },
    )
    if (currentButtonActiveColorCustom.value) ColorField("Pressed colour", currentButtonActiveColorText, currentButtonActiveColor, hasUnsavedChanges)
    SettingsSwitch(
        state = currentButtonOpacityInherited.value,
        title = { Text("Profile opacity") },
        subtitle = { Text("Use the opacity of the whole overlay") },
        colors = settingsTileColors(),
        onCheckedChange = { currentButtonOpacityInherited.value = it; hasUnsavedChanges.value = true },
    )
    if (!currentButtonOpacityInherited.value) {
        SettingsSliderBlock(
            title = "Opacity", subtitle = "How solid the control is drawn", value = currentButtonOpacity.floatValue, valueRange = 0.05f..1f,
            valueText = percentText(currentButtonOpacity.floatValue, locale),
            onValueChange = { currentButtonOpacity.floatValue = it; hasUnsavedChanges.value = true }, useAltColors = true,
        )
    }
    SettingsSliderBlock(
        title = "Stroke", subtitle = "Outline width", value = currentButtonStrokeScale.floatValue, valueRange = 0f..3f,
        valueText = multiplierText(currentButtonStrokeScale.floatValue, locale),
        onValueChange = { currentButtonStrokeScale.floatValue = it; hasUnsavedChanges.value = true }, useAltColors = true,
    )
    SettingsMenuLink(
        title = { Text("Size") },
        subtitle = { Text(multiplierText(currentScale.floatValue, locale)) },
        colors = settingsTileColors(),
        onClick = { showSizeAdjuster.value = true },
    )
    if (type == ControlElement.Type.BUTTON) {
        SettingsSwitch(
            state = currentToggleSwitch.value,
            title = { Text("Toggle") },
            subtitle = { Text("A press holds the binding until the next press") },
            colors = settingsTileColors(),
            onCheckedChange = { currentToggleSwitch.value = it; hasUnsavedChanges.value = true },
        )
        SettingsSwitch(
            state = currentLookThrough.value,
            title = { Text("Drag to look") },
            subtitle = { Text("Dragging from the button also moves the camera") },
            colors = settingsTileColors(),
            onCheckedChange = { currentLookThrough.value = it; hasUnsavedChanges.value = true },
        )
    }
    if (type == ControlElement.Type.SHOOTER_MODE) {
        SettingsSwitch(
            state = currentLegacyShooterLookThrough.value,
            title = { Text("Buttons pass looks through") },
            subtitle = { Text("Drags that start on other buttons still move the camera") },
            colors = settingsTileColors(),
            onCheckedChange = { currentLegacyShooterLookThrough.value = it; hasUnsavedChanges.value = true },
        )
    }
}

/** The details of the element as it stands (not the pending edits). */
@Composable
internal fun ElementEditorSection6Content(element: ControlElement) =
    Text("${element.type.name} at (${element.x.toInt()}, ${element.y.toInt()}), scale ${"%.2f".format(element.scale)}, bindings: " +
        slotNames(element.type).indices.joinToString { comboLabel(element.getBindingAt(it)) }.ifEmpty { "none" })

/** Resizes the element live: the slider changes the pending scale; cancel puts back the saved scale. */
@Composable
internal fun SizeAdjusterOverlay(
    element: ControlElement,
    view: InputControlsView,
    scale: Float,
    onScaleChange: (Float) -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
) {
    ScPageDialog("Size of ${element.type.name.lowercase().replace('_', ' ')}", onDismiss = onCancel, onApply = onDismiss) {
        SettingsSliderBlock(
            title = "Scale", subtitle = "Drag to resize the control", value = scale, valueRange = 0.25f..3f,
            valueText = multiplierText(scale, Locale.getDefault()), onValueChange = onScaleChange,
        )
        app.jalmetra.ui.component.RingTextButton(onClick = onReset) { Text("Reset to 1×") }
    }
}

/** Picks a binding for one slot: a single key of the engine's bindings, or none. */
@Composable
private fun ElementBindingPicker(slotName: String, current: BindingCombo, onDismiss: () -> Unit, onPick: (BindingCombo) -> Unit) {
    val picked = remember { mutableStateOf(current) }
    ScPageDialog("Binding: $slotName", onDismiss, onApply = { onPick(picked.value) }) {
        CmdFlow {
            ScChip("Unbound", picked.value.bindings.isEmpty(), onClick = { picked.value = BindingCombo() })
            Binding.entries.forEach { b -> ScChip(b.name.removePrefix("KEY_"), picked.value.bindings == listOf(b), onClick = { picked.value = BindingCombo(b) }) }
        }
    }
}

/**
 * Edits one on-screen [element] of [view]: text, type, shape, bindings, range and shooter options,
 * colours, opacity, stroke and size. Save writes the edits into the element and runs [onSave]
 * (which keeps the profile); closing with unsaved edits asks whether to save or discard them.
 */
@Composable
fun ElementEditorDialog(element: ControlElement, view: InputControlsView, onDismiss: () -> Unit, onSave: () -> Unit) {
    val context = LocalContext.current
    val types = remember { ControlElement.Type.entries.toTypedArray() }
    val rangeTypes = remember { ControlElement.Range.entries.toList() }
    val movementTypeOptions = ShooterModeConfig.MOVEMENT_TYPES
    val lookTypeOptions = ShooterModeConfig.LOOK_TYPES
    val initialDisplayText = remember(element) { element.text.ifEmpty { comboLabel(element.getBindingAt(0)) } }
    val currentText = remember(element) { mutableStateOf(element.text) }
    val originalText = remember(element) { mutableStateOf(element.text) }
    val currentTextEdited = remember(element) { mutableStateOf(false) }
    val hasUnsavedChanges = remember(element) { mutableStateOf(false) }
    val showExitConfirmation = remember(element) { mutableStateOf(false) }
    val currentTypeIndex = remember(element) { mutableIntStateOf(types.indexOf(element.type)) }
    val currentShape = remember(element) { mutableStateOf(element.shape) }
    val bindingsRefreshKey = remember(element) { mutableIntStateOf(0) }
    val bindingSlotToEdit = remember(element) { mutableStateOf(-1) }
    // A picked binding goes into the element at once; Discard puts back the bindings as last saved.
    fun bindings() = slotNames(element.type).indices.map(element::getBindingAt)
    val savedBindings = remember(element) { mutableStateOf(bindings()) }
    val currentRangeTypeIndex = remember(element) { mutableIntStateOf(rangeTypes.indexOf(element.range)) }
    val currentVisibleSegments = remember(element) { mutableIntStateOf(element.visibleSegments) }
    val currentOrientation = remember(element) { mutableIntStateOf(element.orientation) }
    val currentScrollLocked = remember(element) { mutableStateOf(element.isScrollLocked) }
    val currentMovementTypeIndex = remember(element) { mutableIntStateOf(movementTypeOptions.indexOf(element.movementType).coerceAtLeast(0)) }
    val currentLookTypeIndex = remember(element) { mutableIntStateOf(lookTypeOptions.indexOf(element.lookType).coerceAtLeast(0)) }
    val currentLookSensitivity = remember(element) { mutableFloatStateOf(element.lookSensitivity) }
    val currentJoystickSize = remember(element) { mutableFloatStateOf(element.joystickSize) }
    val currentButtonColor = remember(element) { mutableIntStateOf(element.color) }
    val currentButtonActiveColor = remember(element) { mutableIntStateOf(element.activeColor) }
    val currentButtonOpacity = remember(element) { mutableFloatStateOf(element.opacity) }
    val currentButtonStrokeScale = remember(element) { mutableFloatStateOf(element.strokeScale) }
    val currentButtonColorText = remember(element) { mutableStateOf(colorText(element.color)) }
    val currentButtonActiveColorText = remember(element) { mutableStateOf(colorText(element.activeColor)) }
    val currentButtonActiveColorCustom = remember(element) { mutableStateOf(element.isActiveColorCustom) }
    val currentButtonOpacityInherited = remember(element) { mutableStateOf(element.isOpacityInherited) }
    val currentScale = remember(element) { mutableFloatStateOf(element.scale) }
    val showSizeAdjuster = remember(element) { mutableStateOf(false) }
    val currentToggleSwitch = remember(element) { mutableStateOf(element.isToggleSwitch) }
    val currentLookThrough = remember(element) { mutableStateOf(element.isLookThrough) }
    val currentLegacyShooterLookThrough = remember(element) { mutableStateOf(element.isLegacyShooterLookThrough) }
    val save = {
        saveChanges(
            element, types, movementTypeOptions, lookTypeOptions, rangeTypes, view, currentScale, currentTextEdited, originalText, currentText,
            currentTypeIndex, currentShape, currentMovementTypeIndex, currentLookTypeIndex, currentLookSensitivity, currentJoystickSize,
            currentRangeTypeIndex, currentOrientation, currentVisibleSegments, currentScrollLocked, currentToggleSwitch, currentButtonColor,
            currentButtonActiveColor, currentButtonActiveColorCustom, currentButtonOpacityInherited, currentButtonOpacity,
            currentButtonStrokeScale, currentLegacyShooterLookThrough, currentLookThrough, hasUnsavedChanges,
        )
    }

    Dialog(onDismissRequest = { if (hasUnsavedChanges.value) showExitConfirmation.value = true else onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        if (showSizeAdjuster.value) {
            SizeAdjusterOverlay(
                element = element,
                view = view,
                scale = currentScale.floatValue,
                // The pending scale changes; the element takes it on save.
                onScaleChange = {
                    currentScale.floatValue = it
                    hasUnsavedChanges.value = true
                },
                onDismiss = { showSizeAdjuster.value = false },
                onCancel = {
                    currentScale.floatValue = element.scale
                    view.invalidate()
                    showSizeAdjuster.value = false
                },
                onReset = {
                    currentScale.floatValue = 1f
                    hasUnsavedChanges.value = true
                    view.invalidate()
                },
            )
        } else {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    CenterAlignedTopAppBar(
                        title = { ElementPositionLabel(element, currentScale) },
                        navigationIcon = { DismissButton(onDismiss, hasUnsavedChanges, showExitConfirmation) },
                        actions = {
                            SaveAction(
                                element, types, view, { savedBindings.value = bindings(); onSave() },
                                movementTypeOptions, lookTypeOptions, rangeTypes, currentScale, currentTextEdited,
                                originalText, currentText, currentTypeIndex, currentShape, currentMovementTypeIndex, currentLookTypeIndex,
                                currentLookSensitivity, currentJoystickSize, currentRangeTypeIndex, currentOrientation, currentVisibleSegments,
                                currentScrollLocked, currentToggleSwitch, currentButtonColor, currentButtonActiveColor, currentButtonActiveColorCustom,
                                currentButtonOpacityInherited, currentButtonOpacity, currentButtonStrokeScale, currentLegacyShooterLookThrough,
                                currentLookThrough, hasUnsavedChanges,
                            )
                        },
                    )
                },
            ) { padding ->
                ElementEditorPage(
                    padding, types, element, view, currentText, initialDisplayText, currentTextEdited, originalText, hasUnsavedChanges,
                    currentTypeIndex, currentShape, bindingsRefreshKey, bindingSlotToEdit, RANGE_TYPE_LABELS, rangeTypes, currentRangeTypeIndex,
                    currentVisibleSegments, currentOrientation, currentScrollLocked, movementTypeLabels(), lookTypeLabels(),
                    currentMovementTypeIndex, currentLookTypeIndex, currentLookSensitivity, currentJoystickSize, currentButtonColor,
                    currentButtonActiveColor, currentButtonOpacity, currentButtonStrokeScale, currentButtonColorText, currentButtonActiveColorText,
                    currentButtonActiveColorCustom, currentButtonOpacityInherited, currentScale, showSizeAdjuster, currentToggleSwitch,
                    currentLookThrough, context, currentLegacyShooterLookThrough,
                )
            }
        }
    }

    val slot = bindingSlotToEdit.value
    if (slot >= 0) {
        ElementBindingPicker(slotNames(element.type).getOrElse(slot) { "Slot ${slot + 1}" }, element.getBindingAt(slot), onDismiss = { bindingSlotToEdit.value = -1 }) {
            @Suppress("UNCHECKED_CAST")
            ExternalSyntheticLambda7(
                element, slot, element.getBindingAt(slot), view, hasUnsavedChanges, bindingSlotToEdit, currentText, currentTextEdited, bindingsRefreshKey,
            ).invoke(it)
        }
    }
    MessageDialog(
        visible = showExitConfirmation.value,
        onDismiss = { showExitConfirmation.value = false },
        onConfirmClick = {
            save()
            onSave()
            showExitConfirmation.value = false
            onDismiss()
        },
        onDismissClick = {
            savedBindings.value.forEachIndexed(element::setBindingAt)
            view.invalidate()
            showExitConfirmation.value = false
            onDismiss()
        },
        confirmBtnText = "Save",
        dismissBtnText = "Discard",
        title = "Unsaved changes",
        message = "Save the changes to this control before closing?",
    )
}
