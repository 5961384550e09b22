/*
 * Lets the user choose the mouse-button action held while touching, stored in the shared gesture
 * config state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.HoldMouseButtonGesture(
    configState: MutableState<TouchGestureConfig>,
) {
    // The change callback replaces the config with a copy that differs only in this one action.
    MouseButtonActionPicker(
        action = configState.value.holdMouseButtonWhileTouchingAction,
        onActionChange = { configState.value = configState.value.copy(holdMouseButtonWhileTouchingAction = it) },
    )
}
