/*
 * Mirrors the long-press settings for the three-finger hold, using the threeFingerHold fields. The
 * action picker, the behavior picker and the delay field each write back a copy of the shared
 * config with just their own field changed.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.ThreeFingerHoldGesture(
    showHtml5Extras: Boolean,
    configState: MutableState<TouchGestureConfig>,
) {
    // The Boolean showHtml5Extras is passed through as isHtml5.
    TapHoldActionPicker(
        selected = configState.value.threeFingerHoldAction,
        onSelect = { configState.value = configState.value.copy(threeFingerHoldAction = it) },
        isHtml5 = showHtml5Extras,
    )
    // The trigger is the current threeFingerHoldAction, so this picker always sees the action
    // chosen just above it once the state recomposes.
    MouseHoldBehaviorPicker(
        trigger = configState.value.threeFingerHoldAction,
        behavior = configState.value.threeFingerHoldMouseBehavior,
        onBehaviorChange = { configState.value = configState.value.copy(threeFingerHoldMouseBehavior = it) },
    )
    // The delay is offered within the range 0..5000.
    DelayTextField(
        label = stringResource(R.string.gesture_three_finger_hold_delay),
        value = configState.value.threeFingerHoldDelay,
        range = 0..5000,
        onChanged = { configState.value = configState.value.copy(threeFingerHoldDelay = it) },
    )
}
