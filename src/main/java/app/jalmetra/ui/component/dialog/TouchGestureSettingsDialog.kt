package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

private val TAP_HOLD_ACTIONS = listOf("none", "left_click", "right_click", "middle_click", "show_keyboard")

/** HTML5 games can also take the touch itself. */
private const val HTML5_TOUCH_ACTION = "touch"

private val PAN_ACTIONS = listOf("none", "move_cursor", "drag_left", "drag_right", "scroll")

private val MOUSE_HOLD_BEHAVIORS = listOf("click", "hold")

/** Mouse buttons a touch can hold down. */
internal val HOLD_MOUSE_BUTTON_OPTIONS = listOf("left_click", "right_click", "middle_click")

private fun tapHoldActions(html5: Boolean) = if (html5) TAP_HOLD_ACTIONS + HTML5_TOUCH_ACTION else TAP_HOLD_ACTIONS

internal fun tapHoldActionLabel(action: String): String = when (action) {
    "none" -> "Nothing"
    "left_click" -> "Left click"
    "right_click" -> "Right click"
    "middle_click" -> "Middle click"
    "show_keyboard" -> "Show keyboard"
    HTML5_TOUCH_ACTION -> "Touch the page"
    else -> action
}

internal fun panActionLabel(action: String): String = when (action) {
    "none" -> "Nothing"
    "move_cursor" -> "Move the cursor"
    "drag_left" -> "Drag with left button"
    "drag_right" -> "Drag with right button"
    "scroll" -> "Scroll"
    else -> action
}

internal fun zoomActionLabel(action: String): String = when (action) {
    "none" -> "Nothing"
    "zoom" -> "Zoom the screen"
    "scroll_wheel" -> "Mouse wheel"
    else -> action
}

internal fun mouseDragMovementModeLabel(mode: String): String = when (mode) {
    "relative" -> "Relative (like a touchpad)"
    "absolute" -> "Absolute (cursor under the finger)"
    else -> mode
}

private fun mouseHoldBehaviorLabel(behavior: String) = if (behavior == "hold") "Hold the button" else "Click once"

/** A hold's action, with how a mouse button is pressed when the action is one. */
internal fun holdGestureSubtitle(action: String, mouseBehavior: String): String =
    tapHoldActionLabel(action) + if (action in HOLD_MOUSE_BUTTON_OPTIONS) ", " + mouseHoldBehaviorLabel(mouseBehavior).lowercase() else ""

/** A dropdown over [options], shown through [labelOf]. */
@Composable
private fun ActionDropdown(title: String, value: String, options: List<String>, labelOf: (String) -> String, enabled: Boolean, onSelect: (String) -> Unit) {
    SettingsListDropdown(
        value = options.indexOf(value).coerceAtLeast(0),
        items = options.map(labelOf),
        onItemSelected = { onSelect(options[it]) },
        title = { Text(title) },
        enabled = enabled,
        colors = settingsTileColorsAlt(),
    )
}

@Composable
internal fun TapHoldActionPicker(selected: String, onSelect: (String) -> Unit, isHtml5: Boolean) =
    ActionDropdown("Action", selected, tapHoldActions(isHtml5), ::tapHoldActionLabel, true, onSelect)

@Composable
internal fun TapHoldActionInputs(currentAction: String, enabled: Boolean, showHtml5Extras: Boolean, onActionChange: (String) -> Unit) =
    ActionDropdown("Action", currentAction, tapHoldActions(showHtml5Extras), ::tapHoldActionLabel, enabled, onActionChange)

/** How a hold presses a mouse button; shown only while [trigger] is a mouse button. */
@Composable
internal fun MouseHoldBehaviorPicker(trigger: String, behavior: String, onBehaviorChange: (String) -> Unit, enabled: Boolean = true) {
    if (trigger in HOLD_MOUSE_BUTTON_OPTIONS) {
        ActionDropdown("Mouse button", behavior, MOUSE_HOLD_BEHAVIORS, ::mouseHoldBehaviorLabel, enabled, onBehaviorChange)
    }
}

@Composable
internal fun HoldGestureActionInputs(
    currentAction: String,
    currentMouseBehavior: String,
    currentDuration: Int,
    enabled: Boolean,
    showHtml5Extras: Boolean,
    onActionChange: (String) -> Unit,
    onMouseBehaviorChange: (String) -> Unit,
) {
    TapHoldActionInputs(currentAction, enabled, showHtml5Extras, onActionChange)
    MouseHoldBehaviorPicker(currentAction, currentMouseBehavior, onMouseBehaviorChange, enabled)
    if (currentAction in HOLD_MOUSE_BUTTON_OPTIONS && currentMouseBehavior == "hold") {
        Text("Held for $currentDuration ms", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
    }
}

@Composable
internal fun PanActionPicker(selected: String, onSelect: (String) -> Unit) =
    ActionDropdown("Action", selected, PAN_ACTIONS, ::panActionLabel, true, onSelect)

@Composable
internal fun PanGestureActionInputs(currentAction: String, enabled: Boolean, onActionChange: (String) -> Unit) =
    ActionDropdown("Action", currentAction, PAN_ACTIONS, ::panActionLabel, enabled, onActionChange)

@Composable
internal fun PinchGestureActionInputs(currentAction: String, enabled: Boolean, onActionChange: (String) -> Unit) =
    ActionDropdown("Action", currentAction, TouchGestureConfig.ZOOM_ACTIONS, ::zoomActionLabel, enabled, onActionChange)

@Composable
internal fun MouseButtonActionPicker(action: String, onActionChange: (String) -> Unit) =
    ActionDropdown("Mouse button", action, HOLD_MOUSE_BUTTON_OPTIONS, ::tapHoldActionLabel, true, onActionChange)

@Composable
internal fun EditableDropdown(label: String, value: String, onValueSelected: (String) -> Unit, options: List<String>, enabled: Boolean) =
    ActionDropdown(label, value, options, ::tapHoldActionLabel, enabled, onValueSelected)

/** A gesture's switch row ([title], [subtitle]), with its settings under it. */
@Composable
internal fun GestureRow(
    title: String,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    Column(Modifier.fillMaxWidth()) {
        SettingsSwitch(
            state = enabled,
            title = { Text(title) },
            subtitle = subtitle?.let { { Text(it) } },
            colors = settingsTileColorsAlt(),
            onCheckedChange = onEnabledChange,
        )
        Column(Modifier.padding(start = 16.dp), content = content)
    }
}

/** A whole-number field for a time or distance; values outside [range] are not taken. */
@Composable
internal fun DelayTextField(label: String, value: Int, range: IntRange, onChanged: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    NoExtractOutlinedTextField(
        value = text,
        onValueChange = { t ->
            text = t.filter(Char::isDigit).take(6)
            text.toIntOrNull()?.takeIf { it in range }?.let(onChanged)
        },
        label = { Text(label) },
        supportingText = { Text("${range.first}–${range.last}") },
        isError = text.toIntOrNull()?.let { it !in range } ?: true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/**
 * The touch gesture settings of a container, starting from [config]: close discards the edits,
 * reset returns to the defaults and save hands the edited config to [onSave] (which stores it,
 * e.g. with [TouchGestureConfig.saveTo]). [showHtml5Extras] adds the HTML5 game's options.
 */
@Composable
fun TouchGestureSettingsDialog(
    config: TouchGestureConfig,
    showHtml5Extras: Boolean,
    onDismiss: () -> Unit,
    onSave: (TouchGestureConfig) -> Unit,
) {
    val configState: MutableState<TouchGestureConfig> = remember(config) { mutableStateOf(config) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                SettingsDialogTopBar(stringResource(R.string.touch_gesture_settings), onDismiss, onReset = { configState.value = TouchGestureConfig() }, onSave = { onSave(configState.value) })
            },
        ) { padding -> TouchGestureSettingsPaddingContent(padding, showHtml5Extras, configState) }
    }
}

/** The settings dialogs' top bar: close, reset to defaults and save. */
@Composable
internal fun SettingsDialogTopBar(title: String, onDismiss: () -> Unit, onReset: () -> Unit, onSave: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(title) },
        navigationIcon = {
            RingIconButton(onClick = onDismiss, modifier = Modifier.focusOnOpen()) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
            }
        },
        actions = {
            RingIconButton(onClick = onReset) { Icon(Icons.Filled.Restore, contentDescription = stringResource(R.string.reset_to_defaults)) }
            RingIconButton(onClick = onSave) { Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.save)) }
        },
    )
}
