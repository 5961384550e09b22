/*
 * Edits the double-tap delay in the shared gesture config through a single delay field.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.TouchGestureConfig

@Composable
internal fun ColumnScope.DoubleTapDelayGesture(
    configState: MutableState<TouchGestureConfig>,
) {
    // Writing back a copy keeps every other setting and assigns a new value, so observers of the
    // state see the change; the range passed is 0 to 5000.
    DelayTextField(
        label = stringResource(R.string.gesture_double_tap_delay),
        value = configState.value.doubleTapDelay,
        range = 0..5000,
        onChanged = { configState.value = configState.value.copy(doubleTapDelay = it) },
    )
}
