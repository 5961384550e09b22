/*
 * Groups the outer-ring sprint settings of a shared ShooterModeConfig state: a threshold slider, a
 * press-mode switch and a sprint binding picker. Each control reads one field from configState and
 * writes back a copy of the config with only that field changed, so the other fields stay
 * untouched. The locale only affects how the threshold value is labeled.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

import java.util.Locale

@Composable
internal fun ColumnScope.OuterRingSprintControls(
    locale: Locale,
    configState: MutableState<ShooterModeConfig>,
) {
    // The threshold is a fraction between 0.5 and 1, and its label comes from percentText rather
    // than the raw float.
    SettingsSliderBlock(
        title = stringResource(R.string.outer_ring_sprint_threshold),
        subtitle = stringResource(R.string.outer_ring_sprint_threshold_subtitle),
        value = configState.value.outerRingSprintThreshold,
        valueRange = 0.5f..1f,
        valueText = percentText(configState.value.outerRingSprintThreshold, locale),
        onValueChange = {
            configState.value = configState.value.copy(outerRingSprintThreshold = it)
        },
        useAltColors = true,
    )

    SettingsSwitch(
        state = configState.value.outerRingSprintPressMode,
        title = { Text(stringResource(R.string.outer_ring_sprint_press_to_sprint)) },
        subtitle = { Text(stringResource(R.string.outer_ring_sprint_press_to_sprint_subtitle)) },
        onCheckedChange = {
            configState.value = configState.value.copy(outerRingSprintPressMode = it)
        },
        colors = settingsTileColorsAlt(),
    )

    // Choices are limited to the set built from SPRINT_BINDINGS, with the none and customizable
    // options also offered. The picked action becomes sprintBinding.
    BindingActionPicker(
        title = stringResource(R.string.sprint_binding),
        currentAction = configState.value.sprintBinding,
        showNone = true,
        showCustomizable = true,
        availableActions = ShooterModeConfig.SPRINT_BINDINGS.toSet(),
        onBindingChange = {
            configState.value = configState.value.copy(sprintBinding = it)
        },
    )
}
