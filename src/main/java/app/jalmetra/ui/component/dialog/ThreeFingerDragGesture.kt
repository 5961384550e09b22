/*
 * Edits the three-finger drag action of the shared gesture config with a pan action picker.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.ThreeFingerDragGesture(
    configState: MutableState<TouchGestureConfig>,
) {
    // A selection stores a copy with only threeFingerDragAction replaced.
    PanActionPicker(
        selected = configState.value.threeFingerDragAction,
        onSelect = { configState.value = configState.value.copy(threeFingerDragAction = it) },
    )
}
