/*
 * Shows three controls for the two-finger hold: an action picker, a mouse hold behavior picker and
 * a delay field. Each control replaces configState with a copy in which only its own field
 * changes. All three read from the same config snapshot.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.TwoFingerHoldSettings(
    configState: MutableState<TouchGestureConfig>,
    isHtml5: Boolean,
) {
    val config = configState.value
    TapHoldActionPicker(
        selected = config.twoFingerHoldAction,
        onSelect = { action -> configState.value = configState.value.copy(twoFingerHoldAction = action) },
        isHtml5 = isHtml5,
    )
    // The behavior picker receives the current hold action as its trigger. After a new action is
    // picked, it recomposes with that action.
    MouseHoldBehaviorPicker(
        trigger = config.twoFingerHoldAction,
        behavior = config.twoFingerHoldMouseBehavior,
        onBehaviorChange = { behavior ->
            configState.value = configState.value.copy(twoFingerHoldMouseBehavior = behavior)
        },
    )
    // The range 0..5000 is inclusive at both ends and is passed to DelayTextField as is.
    DelayTextField(
        label = stringResource(R.string.gesture_two_finger_hold_delay),
        value = config.twoFingerHoldDelay,
        range = 0..5000,
        onChanged = { value ->
            configState.value = configState.value.copy(twoFingerHoldDelay = value)
        },
    )
}
