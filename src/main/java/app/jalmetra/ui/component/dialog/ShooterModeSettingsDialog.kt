package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.theme.settingsTileColorsAlt
import java.util.Locale
import kotlin.math.roundToInt

internal fun percentText(value: Float, locale: Locale): String = String.format(locale, "%d%%", (value * 100).roundToInt())

internal fun multiplierText(value: Float, locale: Locale): String = String.format(locale, "%.2f×", value)

internal fun pixelText(value: Float, locale: Locale): String = String.format(locale, "%.1f px", value)

internal fun Boolean.asYesNo(): String = if (this) "yes" else "no"

/** The joystick opacity the config sets, else the on-screen controls' own. */
internal fun resolvedJoystickOpacity(config: ShooterModeConfig, default: Float): Float = config.joystickOpacity ?: default

/** Labels of [ShooterModeConfig.MOVEMENT_TYPES], in its order. */
internal fun movementTypeLabels(): List<String> = listOf("WASD keys", "Arrow keys", "Gamepad left stick")

/** Labels of [ShooterModeConfig.LOOK_TYPES], in its order. */
internal fun lookTypeLabels(): List<String> = listOf("Mouse", "Gamepad right stick")

/** Labels of [ShooterModeConfig.JOYSTICK_BEHAVIORS], in its order. */
internal fun joystickBehaviorLabels(): List<String> = listOf("Fixed", "Floating (starts under the finger)", "Dynamic (follows the finger)")

private fun sprintBindingLabel(action: String) = when (action) {
    "none" -> "None"
    "shift" -> "Shift"
    "ctrl" -> "Ctrl"
    "alt" -> "Alt"
    "gamepad_l3" -> "Gamepad L3"
    else -> action
}

/** A dropdown row choosing one of [values] (shown as [labels]). */
@Composable
internal fun ShooterDropdownBlock(title: String, subtitle: String, selectedValue: String, values: List<String>, labels: List<String>, onSelect: (String) -> Unit) {
    SettingsListDropdown(
        value = values.indexOf(selectedValue).coerceAtLeast(0),
        items = labels,
        onItemSelected = { onSelect(values[it]) },
        title = { Text(title) },
        subtitle = { Text(subtitle) },
        colors = settingsTileColorsAlt(),
    )
}

/**
 * Picks the key a binding sends from [availableActions]; [showNone] offers no key, and
 * [showCustomizable] keeps a current key that is not among them selectable.
 */
@Composable
internal fun BindingActionPicker(
    title: String,
    currentAction: String,
    showNone: Boolean,
    showCustomizable: Boolean,
    availableActions: Set<String>,
    onBindingChange: (String) -> Unit,
) {
    val options = (if (showNone) listOf("none") else emptyList()) + availableActions +
        (if (showCustomizable && currentAction !in availableActions && currentAction != "none") listOf(currentAction) else emptyList())
    SettingsListDropdown(
        value = options.indexOf(currentAction).coerceAtLeast(0),
        items = options.map(::sprintBindingLabel),
        onItemSelected = { onBindingChange(options[it]) },
        title = { Text(title) },
        colors = settingsTileColorsAlt(),
    )
}

/**
 * The shooter-mode settings of a container, starting from [config]: close discards the edits,
 * reset returns to the defaults and save hands the edited config to [onSave] (which stores it,
 * e.g. with [ShooterModeConfig.saveTo]). [defaultJoystickOpacity] is the on-screen controls' own.
 */
@Composable
fun ShooterModeSettingsDialog(
    config: ShooterModeConfig,
    defaultJoystickOpacity: Float,
    onDismiss: () -> Unit,
    onSave: (ShooterModeConfig) -> Unit,
) {
    val configState = remember(config) { mutableStateOf(config) }
    val content = remember(configState, defaultJoystickOpacity) {
        ShooterModeSettingsDialogPaddingContent(configState, Locale.getDefault(), defaultJoystickOpacity)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                SettingsDialogTopBar(stringResource(R.string.shooter_mode_settings), onDismiss, onReset = { configState.value = ShooterModeConfig() }, onSave = { onSave(configState.value) })
            },
        ) { content(it) }
    }
}
