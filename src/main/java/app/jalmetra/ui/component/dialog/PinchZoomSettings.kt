/*
 * Shows a dropdown in a settings column for picking the pinch action from
 * TouchGestureConfig.ZOOM_ACTIONS, and stores the pick in configState as a copied config.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig
import app.jalmetra.ui.component.settings.SettingsListDropdown
import app.jalmetra.ui.theme.settingsTileColors
import kotlin.ranges.coerceAtLeast

@Composable
internal fun ColumnScope.PinchZoomSettings(
    configState: MutableState<TouchGestureConfig>,
) {
    val config = configState.value
    val zoomActions = TouchGestureConfig.ZOOM_ACTIONS
    // The labels are built from zoomActions in the same order, so a selected index maps straight
    // back to zoomActions[index]. The callback copies configState.value as it is at selection
    // time, not the captured config.
    SettingsListDropdown(
        colors = settingsTileColors(),
        title = {},
        items = zoomActions.map { zoomActionLabel(it) },
        // An unknown pinch action selects the first entry
        value = zoomActions.indexOf(config.pinchAction).coerceAtLeast(0),
        onItemSelected = { index ->
            configState.value = configState.value.copy(pinchAction = zoomActions[index])
        },
    )
}
