/*
 * Shows the tap action picker for the single-finger tap, and replaces configState with a copy
 * whose tapAction is the chosen action.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.TapSettings(
    configState: MutableState<TouchGestureConfig>,
    isHtml5: Boolean,
) {
    val config = configState.value
    // The copy starts from configState.value at selection time, so other fields are kept.
    TapHoldActionPicker(
        selected = config.tapAction,
        onSelect = { action -> configState.value = configState.value.copy(tapAction = action) },
        isHtml5 = isHtml5,
    )
}
