/*
 * Renders one switch that reads and writes the invertLookY flag of a shared ShooterModeConfig
 * state, styled with the alternate settings tile colors.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

/**
 * It must be called inside a Column because it extends ColumnScope. The caller owns configState
 * and sees each toggle as a new config value.
 */
@Composable
internal fun ColumnScope.InvertLookYSwitch(
    configState: MutableState<ShooterModeConfig>,
) {
    val settingsColors = settingsTileColorsAlt()
    // Toggling replaces the whole config with a copy that differs only in invertLookY, so readers
    // of configState recompose and all other settings keep their values.
    SettingsSwitch(
        state = configState.value.invertLookY,
        title = {
            androidx.compose.material3.Text(
                androidx.compose.ui.res.stringResource(R.string.shooter_invert_look_y),
                style = androidx.compose.material3.MaterialTheme.typography.bodyLarge
            )
        },
        subtitle = {
            androidx.compose.material3.Text(
                androidx.compose.ui.res.stringResource(R.string.shooter_invert_look_y_subtitle),
                style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
            )
        },
        colors = settingsColors,
        onCheckedChange = { enabled ->
            configState.value = configState.value.copy(invertLookY = enabled)
        },
    )
}
