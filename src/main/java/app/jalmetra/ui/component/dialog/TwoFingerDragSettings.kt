/*
 * Shows a pan action picker for the two-finger drag, and stores the choice in configState as a
 * copy with twoFingerDragAction replaced.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.TwoFingerDragSettings(
    configState: MutableState<TouchGestureConfig>,
) {
    val config = configState.value
    // Unlike the tap pickers, this picker takes no isHtml5 flag.
    PanActionPicker(
        selected = config.twoFingerDragAction,
        onSelect = { action -> configState.value = configState.value.copy(twoFingerDragAction = action) },
    )
}
