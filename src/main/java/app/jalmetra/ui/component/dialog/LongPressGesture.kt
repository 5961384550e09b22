/*
 * Builds the long-press settings from an action picker, a mouse hold behavior picker and a delay
 * field. Each one reads one field of the shared config state and writes back a copy with only that
 * field changed.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.LongPressGesture(
    showHtml5Extras: Boolean,
    configState: MutableState<TouchGestureConfig>,
) {
    // The Boolean is handed on as isHtml5 without change.
    TapHoldActionPicker(
        selected = configState.value.longPressAction,
        onSelect = { configState.value = configState.value.copy(longPressAction = it) },
        isHtml5 = showHtml5Extras,
    )
    // This picker takes the current longPressAction as its trigger, so a new choice in the picker
    // above reaches it on the next recomposition.
    MouseHoldBehaviorPicker(
        trigger = configState.value.longPressAction,
        behavior = configState.value.longPressMouseBehavior,
        onBehaviorChange = { configState.value = configState.value.copy(longPressMouseBehavior = it) },
    )
    // The delay uses the same 0..5000 range as the other gesture delays.
    DelayTextField(
        label = stringResource(R.string.gesture_long_press_delay),
        value = configState.value.longPressDelay,
        range = 0..5000,
        onChanged = { configState.value = configState.value.copy(longPressDelay = it) },
    )
}
