/*
 * Shows the tap action picker for the three-finger tap, and stores the choice in configState as a
 * copy with threeFingerTapAction replaced.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.ThreeFingerTapSettings(
    configState: MutableState<TouchGestureConfig>,
    isHtml5: Boolean,
) {
    val config = configState.value
    // isHtml5 is only passed on to the picker.
    TapHoldActionPicker(
        selected = config.threeFingerTapAction,
        onSelect = { action -> configState.value = configState.value.copy(threeFingerTapAction = action) },
        isHtml5 = isHtml5,
    )
}
