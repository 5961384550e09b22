/*
 * Shows a full-screen dialog that edits a working copy of GyroSettings and only hands it back
 * through the save or assign-control callbacks; dismissing drops the edits. Every control replaces
 * the working copy with a modified copy() of it. Flags derived from that copy decide which
 * controls appear: stick versus mouse output, tilt mode and whether the chosen activation mode
 * still needs a control. Both outgoing paths pass local.normalized() rather than the raw copy. A
 * small helper at the end maps a conversion-style number to its label resource.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * hasGyroControlAssigned is asked about the current activationMode, and onAssignControl receives
 * the edits made so far, so the caller can continue from them rather than from the original
 * gyroSettings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GyroSettingsDialog(
    gyroSettings: GyroSettings,
    tiltAvailable: Boolean,
    hasGyroControlAssigned: (Int) -> Boolean,
    onDismiss: () -> Unit,
    onSave: (GyroSettings) -> Unit,
    onAssignControl: (GyroSettings) -> Unit,
) {
    // remember is keyed on gyroSettings, so when the caller passes a value unequal to the previous
    // key the working copy is rebuilt from it and any unsaved edits are lost.
    var local by remember(gyroSettings) { mutableStateOf(gyroSettings) }
    // In the output dropdown, target 3 is labelled mouse and 1 and 2 are the sticks, so any target
    // other than 3 counts as stick output.
    val useStickOutput = local.lastTarget != 3
    // Tilt mode needs all three conditions, so switching to mouse or lacking tilt hardware hides
    // the tilt sliders even while tiltSteeringEnabled stays true in the copy.
    val tiltMode = useStickOutput &&
        local.tiltSteeringEnabled &&
        tiltAvailable
    // The deadzone ceiling is 10 degrees but always one below full scale: full scale 10 gives 9,
    // full scale 30 gives 10.
    val maxDeadzone = min(10f, local.tiltFullScaleDegrees - 1f)
    // Activation mode 0 (always on) needs no control, so the prompt only appears for the other
    // modes and only when the caller reports none bound for that mode.
    val showControlAssignment = local.activationMode != 0 &&
        !hasGyroControlAssigned(local.activationMode)

    // Back press dismisses, taps outside do not, and the platform width limit is lifted so the
    // Scaffold can fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(stringResource(R.string.gyro_settings)) },
                    navigationIcon = {
                        RingIconButton(
                            onClick = onDismiss,
                            modifier = Modifier.focusOnOpen(),
                        ) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
                        }
                    },
                    actions = {
                        RingIconButton(onClick = {
                            local = GyroSettings(mode = local.mode, lastTarget = local.lastTarget)
                        }) {
                            // The surrounding button rebuilds the copy from GyroSettings
                            // constructor defaults, keeping only mode and lastTarget so the chosen
                            // output survives a reset; nothing reaches the caller until save.
                            Icon(Icons.Filled.Restore, contentDescription = stringResource(R.string.reset_to_defaults))
                        }
                        RingIconButton(onClick = { onSave(local.normalized()) }) {
                            // Saving calls only onSave with the normalized copy; this dialog does
                            // not call onDismiss itself, so closing after a save is up to the
                            // caller.
                            Icon(Icons.Filled.Check, contentDescription = stringResource(R.string.save))
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
            ) {
            SettingsDialogSectionHeader(
                text = stringResource(R.string.gyro_section_output),
            )
            // Options and labels are paired by position, so 1, 2 and 3 map to left stick, right
            // stick and mouse. Example: with mode 2, choosing 3 sets both lastTarget and mode to
            // 3; with mode 0, lastTarget becomes 3 and mode stays 0.
            SettingsDropdownBlock(
                title = stringResource(R.string.gyro_output),
                current = local.lastTarget,
                options = listOf(1, 2, 3),
                labels = listOf(
                    stringResource(R.string.left_stick),
                    stringResource(R.string.right_stick),
                    stringResource(R.string.mouse),
                ),
                supportingText = stringResource(R.string.gyro_output_subtitle),
                onValueChange = { output ->
                    local = local.copy(
                        lastTarget = output,
                        // Gyro stays off if it was off; otherwise it follows the new output.
                        mode = if (local.mode == 0) 0 else output,
                    )
                },
            )
            // The help text follows the current choice, so it changes as soon as the user picks a
            // different priority; 0 is combined and 1 is stick or touch.
            SettingsDropdownBlock(
                title = stringResource(R.string.gyro_input_priority),
                supportingText = stringResource(
                    if (local.inputPriority == 1) {
                        R.string.gyro_priority_stick_touch_help
                    } else {
                        R.string.gyro_priority_combined_help
                    },
                ),
                current = local.inputPriority,
                options = listOf(0, 1),
                labels = listOf(
                    stringResource(R.string.gyro_priority_combined),
                    stringResource(R.string.gyro_priority_stick_touch),
                ),
                onValueChange = { priority ->
                    local = local.copy(inputPriority = priority)
                },
            )
            // Tilt steering only applies to stick output, so the whole block is hidden for mouse.
            if (useStickOutput) {
                GestureBlock {
                    // Without tilt hardware a static explanation replaces the switch, so
                    // tiltSteeringEnabled can't be changed here but keeps whatever value it
                    // already has.
                    if (tiltAvailable) {
                        SettingsSwitch(
                            state = local.tiltSteeringEnabled,
                            title = { Text(stringResource(R.string.gyro_tilt_steering)) },
                            subtitle = { Text(stringResource(R.string.gyro_tilt_steering_subtitle)) },
                            colors = settingsTileColorsAlt(),
                            onCheckedChange = { local = local.copy(tiltSteeringEnabled = it) },
                        )
                    } else {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Text(stringResource(R.string.gyro_tilt_steering),
                                style = MaterialTheme.typography.bodyLarge)
                            Text(stringResource(R.string.gyro_tilt_unavailable),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 2.dp))
                        }
                    }
                }
            }

            SettingsDialogSectionHeader(
                text = stringResource(R.string.gyro_section_activation),
            )
            // Options 0 to 3 are always, hold, toggle and ratchet in that order; changing this can
            // make the assignment prompt below appear or vanish on the next recomposition.
            SettingsDropdownBlock(
                title = stringResource(R.string.gyro_activation),
                supportingText = stringResource(R.string.gyro_activation_help),
                current = local.activationMode,
                options = listOf(0, 1, 2, 3),
                labels = listOf(
                    stringResource(R.string.gyro_activation_always),
                    stringResource(R.string.gyro_activation_hold),
                    stringResource(R.string.gyro_activation_toggle),
                    stringResource(R.string.gyro_activation_ratchet),
                ),
                onValueChange = { activation -> local = local.copy(activationMode = activation) },
            )
            if (showControlAssignment) {
                GestureBlock {
                    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(
                            text = stringResource(R.string.gyro_control_not_assigned),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The button passes the normalized working copy, so choices made so far
                        // travel with the request to bind a control.
                        RingTextButton(
                            onClick = { onAssignControl(local.normalized()) },
                            modifier = Modifier.padding(top = 2.dp),
                        ) {
                            Text(stringResource(R.string.gyro_assign_control))
                        }
                    }
                }
            }

            SettingsDialogSectionHeader(
                text = stringResource(R.string.gyro_section_response),
            )
            // Conversion style is only offered outside tilt mode; in tilt mode the stored
            // conversionStyle is left untouched.
            if (!tiltMode) {
                SettingsDropdownBlock(
                    title = stringResource(R.string.gyro_conversion_style),
                    supportingText = stringResource(
                        when {
                            // This branch must stay first: styles 3 and 4 without tilt hardware
                            // show the unavailable text instead of their own help, while the
                            // styles themselves stay selectable.
                            local.conversionStyle in 3..4 && !tiltAvailable ->
                                R.string.gyro_conversion_unavailable
                            local.conversionStyle == 1 ->
                                R.string.gyro_conversion_roll_help
                            local.conversionStyle == 2 ->
                                R.string.gyro_conversion_yaw_roll_help
                            local.conversionStyle == 3 ->
                                R.string.gyro_conversion_player_help
                            local.conversionStyle == 4 ->
                                R.string.gyro_conversion_world_help
                            else -> R.string.gyro_conversion_yaw_help
                        },
                    ),
                    current = local.conversionStyle,
                    options = listOf(0, 1, 2, 3, 4),
                    labels = listOf(0, 1, 2, 3, 4).map {
                        // Labels come from gyroConversionStyleLabel in the same order as the
                        // options list, so index and style number line up.
                        stringResource(gyroConversionStyleLabel(it))
                    },
                    onValueChange = { style -> local = local.copy(conversionStyle = style) },
                )
            }
            if (tiltMode) {
                // Ten to sixty with 49 steps gives 51 stops, one per whole degree. Raising full
                // scale leaves the deadzone alone, while lowering it pulls the deadzone down:
                // deadzone 10 with full scale dragged to 10 becomes 9.
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_tilt_full_scale),
                    subtitle = stringResource(R.string.gyro_tilt_full_scale_subtitle),
                    value = local.tiltFullScaleDegrees,
                    valueRange = 10f..60f,
                    steps = 49,
                    valueText = stringResource(
                        R.string.gyro_degrees_value,
                        local.tiltFullScaleDegrees.roundToInt(),
                    ),
                    onValueChange = {
                        local = local.copy(
                            tiltFullScaleDegrees = it,
                            tiltDeadzoneDegrees = min(local.tiltDeadzoneDegrees, it - 1f),
                        )
                    },
                )
                // With a whole-number ceiling, steps of maxDeadzone minus one give whole-degree
                // stops: a ceiling of 10 gives 9 steps and eleven values from 0 to 10. The range
                // shrinks as full scale drops, following maxDeadzone.
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_tilt_deadzone),
                    subtitle = stringResource(R.string.gyro_tilt_deadzone_subtitle),
                    value = local.tiltDeadzoneDegrees,
                    valueRange = 0f..maxDeadzone,
                    steps = maxDeadzone.roundToInt() - 1,
                    valueText = stringResource(
                        R.string.gyro_degrees_value,
                        local.tiltDeadzoneDegrees.roundToInt(),
                    ),
                    onValueChange = { local = local.copy(tiltDeadzoneDegrees = it) },
                )
            } else {
                // From 0.1 to 4 with 77 steps gives 78 gaps of 0.05, so the value moves in 5
                // percent increments shown as 10 to 400 percent.
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_sensitivity),
                    subtitle = stringResource(R.string.gyro_sensitivity_subtitle),
                    value = local.sensitivity,
                    valueRange = 0.1f..4f,
                    steps = 77,
                    valueText = stringResource(
                        R.string.gyro_percent_value,
                        (local.sensitivity * 100f).roundToInt(),
                    ),
                    onValueChange = { local = local.copy(sensitivity = it) },
                )
                // From 0.1 to 2 with 37 steps gives 38 gaps of 0.05, displayed as 10 to 200
                // percent in 5 percent increments.
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_vertical_scale),
                    subtitle = stringResource(R.string.gyro_vertical_scale_subtitle),
                    value = local.verticalScale,
                    valueRange = 0.1f..2f,
                    steps = 37,
                    valueText = stringResource(
                        R.string.gyro_percent_value,
                        (local.verticalScale * 100f).roundToInt(),
                    ),
                    onValueChange = { local = local.copy(verticalScale = it) },
                )
                // Nineteen steps over 0 to 10 give half-degree stops, and the raw float is passed
                // to the format string, so the half values stay visible, unlike the rounded
                // sliders.
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_steadying),
                    subtitle = stringResource(R.string.gyro_steadying_subtitle),
                    value = local.steadyingDegreesPerSecond,
                    valueRange = 0f..10f,
                    steps = 19,
                    valueText = stringResource(
                        R.string.gyro_degrees_per_second_value,
                        local.steadyingDegreesPerSecond,
                    ),
                    onValueChange = { local = local.copy(steadyingDegreesPerSecond = it) },
                )
            }
            // Smoothing appears in every mode, including tilt; 19 steps over 0 to 200 give 10
            // millisecond stops.
            SettingsSliderBlock(
                title = stringResource(R.string.gyro_smoothing),
                subtitle = stringResource(R.string.gyro_smoothing_subtitle),
                value = local.smoothingMilliseconds,
                valueRange = 0f..200f,
                steps = 19,
                valueText = stringResource(
                    R.string.gyro_milliseconds_value,
                    local.smoothingMilliseconds.roundToInt(),
                ),
                onValueChange = { local = local.copy(smoothingMilliseconds = it) },
            )
            // Anti-deadzone only affects stick output; 9 steps over 0 to 0.5 give 0.05 stops,
            // shown as 0 to 50 percent.
            if (useStickOutput) {
                SettingsSliderBlock(
                    title = stringResource(R.string.gyro_stick_anti_deadzone),
                    subtitle = stringResource(R.string.gyro_stick_anti_deadzone_subtitle),
                    value = local.stickAntiDeadzone,
                    valueRange = 0f..0.5f,
                    steps = 9,
                    valueText = stringResource(
                        R.string.gyro_percent_value,
                        (local.stickAntiDeadzone * 100f).roundToInt(),
                    ),
                    onValueChange = {
                        local = local.copy(stickAntiDeadzone = it)
                    },
                )
            }
            // Invert X is offered in every mode, while invert Y is hidden in tilt mode, where its
            // stored value is kept unchanged.
            GestureBlock {
                SettingsSwitch(
                    state = local.invertX,
                    title = { Text(stringResource(R.string.gyro_invert_x)) },
                    colors = settingsTileColorsAlt(),
                    onCheckedChange = { local = local.copy(invertX = it) },
                )
                if (!tiltMode) {
                    SettingsSwitch(
                        state = local.invertY,
                        title = { Text(stringResource(R.string.invert_y)) },
                        colors = settingsTileColorsAlt(),
                        onCheckedChange = { local = local.copy(invertY = it) },
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Any style outside 1 to 4, including 0, falls back to the yaw label, matching the else branch of
 * the help text above.
 */
fun gyroConversionStyleLabel(style: Int): Int = when (style) {
    1 -> R.string.gyro_conversion_roll
    2 -> R.string.gyro_conversion_yaw_roll
    3 -> R.string.gyro_conversion_player
    4 -> R.string.gyro_conversion_world
    else -> R.string.gyro_conversion_yaw
}
