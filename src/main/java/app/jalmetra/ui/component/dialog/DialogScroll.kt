package app.jalmetra.ui.component.dialog

import android.view.InputDevice
import android.view.MotionEvent
import android.view.Window
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Wire a focused [Modifier] to a [ScrollState] with D-pad / page keys so content inside
 * dialog windows scrolls. Up/Down and PageUp/PageDown scroll ~2/3 of the viewport.
 * If the content cannot scroll in the requested direction, the key is not consumed and
 * moves focus instead. Also drives the scroll from a joystick stick as a continuous
 * dispatchRawDelta while it is tilted (see [DialogStickScroll]).
 */
@Composable
fun Modifier.dialogScrollKeys(state: ScrollState): Modifier {
    val scope = rememberCoroutineScope()
    DialogStickScroll(state)
    // Read the viewport from the live state at key-time, not captured per composition.
    val keyHandler = remember(state, scope) {
        { event: KeyEvent ->
            val down = when (event.key) {
                Key.DirectionDown, Key.PageDown -> true
                Key.DirectionUp, Key.PageUp -> false
                else -> null
            }
            // An unused key or an edge already reached returns false, letting focus move instead.
            if (down == null || state.viewportSize == 0 ||
                if (down) !state.canScrollForward else !state.canScrollBackward
            ) {
                false
            } else {
                if (event.type == KeyEventType.KeyDown) {
                    // Viewport 900 px scrolls 600 px.
                    val px = state.viewportSize * 2 / 3f
                    scope.launch { state.animateScrollBy(if (down) px else -px) }
                }
                // KeyUp is consumed as well, so its matching up event does not reach focus
                // handling.
                true
            }
        }
    }
    return onKeyEvent(keyHandler)
}

/**
 * Hooks the dialog window's callback to read the stick (RZ, or RY when the device has no RZ)
 * and scrolls [state] every frame while the stick is outside the dead zone.
 */
@Composable
private fun DialogStickScroll(state: ScrollState) {
    val view = LocalView.current
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window ?: return
    val density = LocalDensity.current
    val dipPerSecond = 900.dp
    val pxPerSecond = density.run { dipPerSecond.toPx() }
    val stick = remember { mutableFloatStateOf(0f) }
    DisposableEffect(dialogWindow) {
        val previous = dialogWindow.callback
        dialogWindow.callback = object : Window.Callback by previous {
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) &&
                    event.actionMasked == MotionEvent.ACTION_MOVE
                ) {
                    val device = event.device
                    val axis = if (device?.getMotionRange(MotionEvent.AXIS_RZ) != null)
                        MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY
                    val raw = event.getAxisValue(axis)
                    // Values within the 0.25 dead zone snap to exactly 0, which stops the scroll
                    // loop.
                    stick.floatValue = if (abs(raw) > 0.25f) raw else 0f
                }
                // Every event is still forwarded, so the previous callback sees stick motion too.
                return previous.dispatchGenericMotionEvent(event)
            }
        }
        onDispose { dialogWindow.callback = previous }
    }
    val pushed = stick.floatValue != 0f
    // Keyed on the pushed/released transition only: leaving the dead zone cancels the loop, and
    // tilt changes keep it running.
    LaunchedEffect(pushed) {
        if (!pushed) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta covers one frame rather than
        // time since launch.
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Worked example: stick 0.5, density 2 (1800 px/s) and a 16.67 ms frame scroll about
            // 15 px. The live stick value is read each frame, so tilt changes apply without
            // restarting.
            state.dispatchRawDelta(stick.floatValue * pxPerSecond * (now - last) / 1_000_000_000f)
            last = now
        }
    }
}
