/*
 * Renders one alt-colored switch bound to the showRuntimeToggle flag of a shared ShooterModeConfig
 * state.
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

@Composable
internal fun ColumnScope.ShowRuntimeToggleSwitch(
    configState: MutableState<ShooterModeConfig>,
) {
    // Each toggle stores a copy of the config with only showRuntimeToggle changed, so readers of
    // configState recompose with the new value while all other settings are kept.
    SettingsSwitch(
        state = configState.value.showRuntimeToggle,
        title = { Text(stringResource(R.string.show_runtime_toggle)) },
        subtitle = { Text(stringResource(R.string.show_runtime_toggle_subtitle)) },
        onCheckedChange = {
            configState.value = configState.value.copy(showRuntimeToggle = it)
        },
        colors = settingsTileColorsAlt(),
    )
}
