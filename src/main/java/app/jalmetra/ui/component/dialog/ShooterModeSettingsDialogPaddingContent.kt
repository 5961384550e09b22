/*
 * Renders the scrollable body of the shooter-mode settings dialog, turning fields of a shared
 * ShooterModeConfig state into dropdowns, sliders and toggle rows. Each control reads its current
 * value from config.value and, on change, assigns a copy of the config with just that field
 * replaced, so the state holder is the only way edits leave this code and each write recomposes
 * the page. The look and movement types picked at the top decide which later sections are
 * composed: mouse-look tuning, the right-stick block, and the left-stick deadzone and sensitivity.
 * Readouts are formatted with the constructor's locale, and the opacity slider shows a value
 * resolved from the config together with a caller-supplied default.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import java.util.Locale

/**
 * The page's content, which a `(PaddingValues) -> Unit` content lambda calls through `invoke`
 * (a class cannot stand in for a composable lambda itself). The constructor arguments are fixed per
 * instance. Edits flow out only through the shared `config` state, and every control writes back
 * into it.
 */
internal class ShooterModeSettingsDialogPaddingContent(
    private val config: MutableState<ShooterModeConfig>,
    private val locale: Locale,
    private val defaultJoystickOpacity: Float,
)
{
    /**
     * Builds the whole page in one pass from the current config snapshot. Because config.value is
     * read during composition, any handler below that assigns config.value causes this function to
     * run again, so the section flags and every readout are always derived from the latest config.
     * No local copy of the settings is kept here.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues)
    {
        // The outer column takes the scaffold's innerPadding first, so content clears any bars the
        // host draws, then fills the remaining space and reserves 16dp at the bottom outside the
        // scrolling area.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Remembered so the scroll position survives the recompositions that each slider drag
            // or toggle triggers. A plain ScrollState created on each pass would reset to the top
            // after every edit.
            val scrollState = rememberScrollState()
            // Only this inner column scrolls. With fillMaxSize and verticalScroll together, the
            // column fills the viewport, and taller content becomes scrollable instead of being
            // clipped.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // One snapshot read used to decide section visibility for this pass. The controls
                // below read config.value again, which yields the same object within one
                // composition pass.
                val mouseLookConfig = config.value
                // Exact string matches against the stored type codes. For example, lookType
                // "mouse" turns on the mouse-look section and "gamepad_right_stick" turns on the
                // right-joystick section. Any other lookType value hides both.
                val showMouseLookSettings = mouseLookConfig.lookType == "mouse"
                val showRightStickSettings = mouseLookConfig.lookType == "gamepad_right_stick"
                // Only movementType "gamepad_left_stick" shows the movement stick deadzone and
                // sensitivity sliders further down. The movement joystick size and behavior
                // controls appear whatever this flag is.
                val showLeftJoystickSettings = mouseLookConfig.movementType == "gamepad_left_stick"

                // The input section comes first because its two dropdowns set the type codes that
                // the flags above depend on. Picking a new look type here recomposes the page and
                // shows or hides whole sections below it.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_input))
                // The dropdown is given the raw stored codes from MOVEMENT_TYPES plus a matching
                // list of display labels. onSelect receives a stored code, which goes straight
                // into movementType.
                ShooterDropdownBlock(
                    title = stringResource(R.string.movement_type),
                    subtitle = stringResource(R.string.movement_type_subtitle),
                    selectedValue = config.value.movementType,
                    values = ShooterModeConfig.MOVEMENT_TYPES,
                    labels = movementTypeLabels(),
                    onSelect = {
                        config.value = config.value.copy(movementType = it)
                    },
                )
                // The same pattern as the movement dropdown, using LOOK_TYPES. The chosen code
                // feeds showMouseLookSettings and showRightStickSettings on the next composition.
                ShooterDropdownBlock(
                    title = stringResource(R.string.look_type),
                    subtitle = stringResource(R.string.look_type_subtitle),
                    selectedValue = config.value.lookType,
                    values = ShooterModeConfig.LOOK_TYPES,
                    labels = lookTypeLabels(),
                    onSelect = {
                        config.value = config.value.copy(lookType = it)
                    },
                )

                // Settings in this section are composed for every look and movement type.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_runtime))
                // The split is clamped by the slider to 0.10..0.90, so neither screen zone can be
                // set to below a tenth of the width. The readout is formatted by percentText with
                // the current locale.
                SettingsSliderBlock(
                    title = stringResource(R.string.shooter_movement_zone_width),
                    subtitle = stringResource(R.string.shooter_movement_zone_width_subtitle),
                    value = config.value.movementZoneSplit,
                    valueRange = 0.10f..0.90f,
                    valueText = percentText(config.value.movementZoneSplit, locale),
                    onValueChange = {
                        config.value = config.value.copy(movementZoneSplit = it)
                    },
                )
                // The tap-forward row is wrapped in GestureBlock, but the button-drag row below is
                // not.
                GestureBlock {
                    GestureRow(
                        title = stringResource(R.string.tap_forwarded_to_client),
                        subtitle = stringResource(R.string.tap_forwarded_to_client_subtitle),
                        enabled = config.value.tapForward,
                        onEnabledChange = {
                            config.value = config.value.copy(tapForward = it)
                        },
                    )
                }
                // The trailing content lambda passes extra text to GestureRow along with the
                // toggle itself.
                GestureRow(
                    title = stringResource(R.string.button_drag_look),
                    subtitle = stringResource(R.string.button_drag_look_subtitle),
                    enabled = config.value.buttonLookThroughEnabled,
                    onEnabledChange = {
                        config.value = config.value.copy(buttonLookThroughEnabled = it)
                    },
                ) {
                    // Builds the status line by joining the localized resource, a space, the
                    // asYesNo result for defaultButtonLookThroughEnabled and a closing period. The
                    // word order is fixed here in code and not taken from a resource format
                    // string. It shows the default value, not the current toggle state.
                    Text(
                        text = stringResource(R.string.button_drag_look_default_status) +
                            " ${config.value.defaultButtonLookThroughEnabled.asYesNo()}.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    )
                }

                // When this block is skipped, its fields are not composed but keep their stored
                // values in the config. Switching back to mouse look shows the earlier settings
                // unchanged.
                if (showMouseLookSettings) {
                    SettingsDialogSectionHeader(stringResource(R.string.shooter_section_mouse_look))
                    GestureBlock {
                        GestureRow(
                            title = stringResource(R.string.invert_x_axis),
                            enabled = config.value.invertX,
                            onEnabledChange = {
                                config.value = config.value.copy(invertX = it)
                            },
                        )
                    }
                    // Sensitivity on each axis ranges from 0.1 to 10.0 and is shown through
                    // multiplierText. X and Y are stored separately, so the two axes can differ.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_sensitivity_x),
                        subtitle = stringResource(R.string.look_sensitivity_x_subtitle),
                        value = config.value.lookSensitivityX,
                        valueRange = 0.1f..10.0f,
                        valueText = multiplierText(config.value.lookSensitivityX, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookSensitivityX = it)
                        },
                    )
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_sensitivity_y),
                        subtitle = stringResource(R.string.look_sensitivity_y_subtitle),
                        value = config.value.lookSensitivityY,
                        valueRange = 0.1f..10.0f,
                        valueText = multiplierText(config.value.lookSensitivityY, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookSensitivityY = it)
                        },
                    )
                    GestureBlock {
                        GestureRow(
                            title = stringResource(R.string.invert_y_axis),
                            enabled = config.value.invertY,
                            onEnabledChange = {
                                config.value = config.value.copy(invertY = it)
                            },
                        )
                    }
                    // Smoothing stops at 0.95, not 1.0, and its readout uses percentText like the
                    // other fractional settings.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_smoothing),
                        subtitle = stringResource(R.string.look_smoothing_subtitle),
                        value = config.value.lookSmoothing,
                        valueRange = 0f..0.95f,
                        valueText = percentText(config.value.lookSmoothing, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookSmoothing = it)
                        },
                    )
                    // The deadzone range is 0 to 8 and uses pixelText for its readout, unlike the
                    // fractional stick deadzones further down.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_deadzone),
                        subtitle = stringResource(R.string.look_deadzone_subtitle),
                        value = config.value.lookDeadzone,
                        valueRange = 0f..8.0f,
                        valueText = pixelText(config.value.lookDeadzone, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookDeadzone = it)
                        },
                    )
                    // The three acceleration sliders go in as GestureRow's trailing content. They
                    // write their own fields independently of mouseAccelerationEnabled, so their
                    // values persist when the toggle is turned off.
                    GestureRow(
                        title = stringResource(R.string.mouse_look_acceleration),
                        subtitle = stringResource(R.string.mouse_look_acceleration_subtitle),
                        enabled = config.value.mouseAccelerationEnabled,
                        onEnabledChange = {
                            config.value = config.value.copy(mouseAccelerationEnabled = it)
                        },
                    ) {
                        // Intensity covers 0..1 and is shown as a percentage.
                        SettingsSliderBlock(
                            title = stringResource(R.string.mouse_look_acceleration_intensity),
                            subtitle = stringResource(R.string.mouse_look_acceleration_intensity_subtitle),
                            value = config.value.mouseAccelerationIntensity,
                            valueRange = 0f..1f,
                            valueText = percentText(config.value.mouseAccelerationIntensity, locale),
                            onValueChange = {
                                config.value = config.value.copy(mouseAccelerationIntensity = it)
                            },
                        )
                        // Curve and max multiplier share the 1..3 range, so neither can go below
                        // 1.0.
                        SettingsSliderBlock(
                            title = stringResource(R.string.mouse_look_acceleration_curve),
                            subtitle = stringResource(R.string.mouse_look_acceleration_curve_subtitle),
                            value = config.value.mouseAccelerationCurve,
                            valueRange = 1f..3f,
                            valueText = multiplierText(config.value.mouseAccelerationCurve, locale),
                            onValueChange = {
                                config.value = config.value.copy(mouseAccelerationCurve = it)
                            },
                        )
                        SettingsSliderBlock(
                            title = stringResource(R.string.mouse_look_acceleration_max_multiplier),
                            subtitle = stringResource(R.string.mouse_look_acceleration_max_multiplier_subtitle),
                            value = config.value.mouseAccelerationMaxMultiplier,
                            valueRange = 1f..3f,
                            valueText = multiplierText(config.value.mouseAccelerationMaxMultiplier, locale),
                            onValueChange = {
                                config.value = config.value.copy(mouseAccelerationMaxMultiplier = it)
                            },
                        )
                    }
                }

                // Opacity applies to the joysticks in general and is shown for every look and
                // movement type.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_joysticks))
                // The displayed value comes from resolvedJoystickOpacity with the caller's
                // default, computed once for the slider and again for the readout. The change
                // handler stores the raw slider value into joystickOpacity. The lower bound of
                // 0.01 keeps the slider from reaching zero.
                SettingsSliderBlock(
                    title = stringResource(R.string.joystick_opacity),
                    subtitle = stringResource(R.string.joystick_opacity_subtitle),
                    value = resolvedJoystickOpacity(config.value, defaultJoystickOpacity),
                    valueRange = 0.01f..1.0f,
                    valueText = percentText(
                        resolvedJoystickOpacity(config.value, defaultJoystickOpacity),
                        locale
                    ),
                    onValueChange = {
                        config.value = config.value.copy(joystickOpacity = it)
                    },
                )
                // This header and the size and behavior controls below always appear, even when
                // movementType is not the left stick.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_movement_joystick))
                // The size multiplier runs from 0.5 to 3.0, and the right-stick size slider
                // further down uses the same range.
                SettingsSliderBlock(
                    title = stringResource(R.string.movement_joystick_size),
                    subtitle = stringResource(R.string.movement_joystick_size_subtitle),
                    value = config.value.movementJoystickSize,
                    valueRange = 0.5f..3.0f,
                    valueText = multiplierText(config.value.movementJoystickSize, locale),
                    onValueChange = {
                        config.value = config.value.copy(movementJoystickSize = it)
                    },
                )
                // The movement and look dropdowns share JOYSTICK_BEHAVIORS and
                // joystickBehaviorLabels(), but each writes its own field.
                ShooterDropdownBlock(
                    title = stringResource(R.string.movement_joystick_behavior),
                    subtitle = stringResource(R.string.movement_joystick_behavior_subtitle),
                    selectedValue = config.value.movementJoystickBehavior,
                    values = ShooterModeConfig.JOYSTICK_BEHAVIORS,
                    labels = joystickBehaviorLabels(),
                    onSelect = {
                        config.value = config.value.copy(movementJoystickBehavior = it)
                    },
                )
                // Deadzone and sensitivity appear only for the left-stick movement type. While
                // hidden, their stored values stay as they were.
                if (showLeftJoystickSettings) {
                    // Deadzone is capped at 0.75, so at least a quarter of the stick's travel
                    // always stays outside the dead area.
                    SettingsSliderBlock(
                        title = stringResource(R.string.movement_joystick_deadzone),
                        subtitle = stringResource(R.string.movement_joystick_deadzone_subtitle),
                        value = config.value.movementJoystickDeadzone,
                        valueRange = 0f..0.75f,
                        valueText = percentText(config.value.movementJoystickDeadzone, locale),
                        onValueChange = {
                            config.value = config.value.copy(movementJoystickDeadzone = it)
                        },
                    )
                    SettingsSliderBlock(
                        title = stringResource(R.string.movement_stick_sensitivity),
                        subtitle = stringResource(R.string.movement_stick_sensitivity_subtitle),
                        value = config.value.movementStickSensitivity,
                        valueRange = 0.1f..5f,
                        valueText = multiplierText(config.value.movementStickSensitivity, locale),
                        onValueChange = {
                            config.value = config.value.copy(movementStickSensitivity = it)
                        },
                    )
                }

                // Right-stick tuning is composed only when lookType is "gamepad_right_stick", so
                // with mouse look this section and the mouse section above never show together.
                if (showRightStickSettings) {
                    SettingsDialogSectionHeader(stringResource(R.string.shooter_section_right_joystick))
                    // The look-side controls mirror the movement stick's controls, with the same
                    // ranges (size 0.5..3.0, deadzone 0..0.75, sensitivity 0.1..5), but each
                    // writes a separate look field.
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_joystick_size),
                        subtitle = stringResource(R.string.look_joystick_size_subtitle),
                        value = config.value.lookJoystickSize,
                        valueRange = 0.5f..3.0f,
                        valueText = multiplierText(config.value.lookJoystickSize, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookJoystickSize = it)
                        },
                    )
                    ShooterDropdownBlock(
                        title = stringResource(R.string.look_joystick_behavior),
                        subtitle = stringResource(R.string.look_joystick_behavior_subtitle),
                        selectedValue = config.value.lookJoystickBehavior,
                        values = ShooterModeConfig.JOYSTICK_BEHAVIORS,
                        labels = joystickBehaviorLabels(),
                        onSelect = {
                            config.value = config.value.copy(lookJoystickBehavior = it)
                        },
                    )
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_joystick_deadzone),
                        subtitle = stringResource(R.string.look_joystick_deadzone_subtitle),
                        value = config.value.lookJoystickDeadzone,
                        valueRange = 0f..0.75f,
                        valueText = percentText(config.value.lookJoystickDeadzone, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookJoystickDeadzone = it)
                        },
                    )
                    SettingsSliderBlock(
                        title = stringResource(R.string.look_stick_sensitivity),
                        subtitle = stringResource(R.string.look_stick_sensitivity_subtitle),
                        value = config.value.lookStickSensitivity,
                        valueRange = 0.1f..5f,
                        valueText = multiplierText(config.value.lookStickSensitivity, locale),
                        onValueChange = {
                            config.value = config.value.copy(lookStickSensitivity = it)
                        },
                    )
                }

                // The sprint setting appears for every movement type, including non-joystick ones.
                SettingsDialogSectionHeader(stringResource(R.string.shooter_section_movement))
                // The threshold slider is passed as trailing content of the toggle row and writes
                // its field whether or not sprint is enabled.
                GestureRow(
                    title = stringResource(R.string.outer_ring_sprint),
                    subtitle = stringResource(R.string.outer_ring_sprint_subtitle),
                    enabled = config.value.outerRingSprintEnabled,
                    onEnabledChange = {
                        config.value = config.value.copy(outerRingSprintEnabled = it)
                    },
                ) {
                    // The threshold range is 0.50..1.00, so sprint can engage no earlier than half
                    // the ring's reach, shown through percentText.
                    SettingsSliderBlock(
                        title = stringResource(R.string.outer_ring_sprint_threshold),
                        subtitle = stringResource(R.string.outer_ring_sprint_threshold_subtitle),
                        value = config.value.outerRingSprintThreshold,
                        valueRange = 0.50f..1.00f,
                        valueText = percentText(config.value.outerRingSprintThreshold, locale),
                        onValueChange = {
                            config.value = config.value.copy(outerRingSprintThreshold = it)
                        },
                    )
                }
                // Gives the scrolling content 16dp of space after the last control, in addition to
                // the outer column's fixed bottom padding, so the final slider can be scrolled
                // clear of the edge.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}
