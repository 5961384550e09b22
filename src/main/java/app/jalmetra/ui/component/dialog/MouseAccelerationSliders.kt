/*
 * Shows two alt-colored sliders that edit the mouse acceleration strength and the maximum
 * multiplier in a shared ShooterModeConfig state. Each slider reads its current value from
 * configState and labels it with text built for the given locale. On change, it stores a copy of
 * the config with only its own field replaced.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig

import java.util.Locale

@Composable
internal fun ColumnScope.MouseAccelerationSliders(
    locale: Locale,
    configState: MutableState<ShooterModeConfig>,
) {
    // Strength uses a 0.1 to 5 range. Moving it to 2.5 writes mouseAccelerationStrength = 2.5,
    // while the max multiplier keeps its value.
    SettingsSliderBlock(
        title = stringResource(R.string.mouse_acceleration_strength),
        subtitle = stringResource(R.string.mouse_acceleration_strength_subtitle),
        value = configState.value.mouseAccelerationStrength,
        valueRange = 0.1f..5f,
        valueText = multiplierText(configState.value.mouseAccelerationStrength, locale),
        onValueChange = {
            configState.value = configState.value.copy(mouseAccelerationStrength = it)
        },
        useAltColors = true,
    )

    // The max multiplier spans 1 to 8 and is edited independently of the strength slider above.
    SettingsSliderBlock(
        title = stringResource(R.string.mouse_acceleration_max),
        subtitle = stringResource(R.string.mouse_acceleration_max_subtitle),
        value = configState.value.mouseAccelerationMaxMultiplier,
        valueRange = 1f..8f,
        valueText = multiplierText(configState.value.mouseAccelerationMaxMultiplier, locale),
        onValueChange = {
            configState.value = configState.value.copy(mouseAccelerationMaxMultiplier = it)
        },
        useAltColors = true,
    )
}
