package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.theme.settingsTileColorsAlt
import com.caltania.inputcontrols.ControlsProfile
import java.util.Locale

/**
 * One stick's tuning: [deadzone] and [sensitivity] as fractions, [deadzoneMode] 0 radial, 1 axial,
 * 2 scaled radial, and [directionMode] 0 analog, 1 four directions, 2 eight directions.
 */
internal data class StickTuningState(
    val deadzone: Float,
    val sensitivity: Float,
    val deadzoneMode: Int,
    val directionMode: Int,
)

private val DEADZONE_MODES = listOf("Radial", "Axial", "Scaled radial")
private val DIRECTION_MODES = listOf("Analog", "4 directions", "8 directions")

/**
 * Applies and saves the tuning; when saving fails, the profile gets back the values it had
 * before, and false is returned.
 */
internal fun applyAndSavePhysicalControllerTuning(profile: ControlsProfile, applyToProfile: () -> Unit, save: () -> Unit): Boolean {
    val before = PhysicalStickTuningState.from(profile)
    return try {
        applyToProfile()
        save()
        true
    } catch (e: Exception) {
        before.applyTo(profile)
        false
    }
}

/** Both sticks' tuning rows; every edit hands a new state to [onChange]. */
@Composable
internal fun StickTuningSection(state: PhysicalStickTuningState, onChange: (PhysicalStickTuningState) -> Unit) {
    val locale = Locale.getDefault()
    listOf(stringResource(R.string.left_stick) to state.left, stringResource(R.string.right_stick) to state.right).forEachIndexed { i, (name, stick) ->
        val set = { s: StickTuningState -> onChange(if (i == 0) state.copy(left = s) else state.copy(right = s)) }
        SettingsDialogSectionHeader(name)
        SettingsSliderBlock(
            title = "Deadzone",
            subtitle = "Stick travel ignored around the centre",
            value = stick.deadzone,
            valueRange = 0f..0.9f,
            valueText = percentText(stick.deadzone, locale),
            onValueChange = { set(stick.copy(deadzone = it)) },
            steps = 17,
        )
        SettingsSliderBlock(
            title = "Sensitivity",
            subtitle = "How far the game's stick moves for the same push",
            value = stick.sensitivity,
            valueRange = 0.1f..3f,
            valueText = multiplierText(stick.sensitivity, locale),
            onValueChange = { set(stick.copy(sensitivity = it)) },
            steps = 28,
        )
        SettingsListDropdown(
            value = stick.deadzoneMode.coerceIn(0, DEADZONE_MODES.size - 1),
            items = DEADZONE_MODES,
            onItemSelected = { set(stick.copy(deadzoneMode = it)) },
            title = { Text("Deadzone shape") },
            colors = settingsTileColorsAlt(),
        )
        SettingsListDropdown(
            value = stick.directionMode.coerceIn(0, DIRECTION_MODES.size - 1),
            items = DIRECTION_MODES,
            onItemSelected = { set(stick.copy(directionMode = it)) },
            title = { Text("Directions") },
            colors = settingsTileColorsAlt(),
        )
    }
}

@Composable
internal fun PhysicalControllerSettingsDialogNavigationIcon(onDismiss: () -> Unit) {
    RingIconButton(onClick = onDismiss, modifier = Modifier.focusOnOpen()) {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
    }
}

/**
 * Stick tuning of a physical controller, kept in the controls [profile]: reset returns the edits
 * to the defaults, save copies them into the profile and runs [onSave] (which writes it, e.g.
 * `profile.save()`); when that fails the edits go back to the stored values and a snackbar says so.
 */
@Composable
fun PhysicalControllerSettingsDialog(profile: ControlsProfile, onDismiss: () -> Unit, onSave: () -> Unit) {
    val tuning = remember(profile) { mutableStateOf(PhysicalStickTuningState.from(profile)) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val saveFailedMessage = stringResource(R.string.physical_controller_save_failed)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            topBar = { PhysicalControllerSettingsDialogContent(tuning, profile, onSave, onDismiss, scope, saveFailedMessage, snackbarHostState) },
            snackbarHost = { PhysicalControllerSettingsDialogSnackbar(snackbarHostState) },
        ) { padding -> PhysicalControllerSettingsDialogBody(padding, tuning) }
    }
}
