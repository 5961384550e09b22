/*
 * Renders the body of a haptics settings column and writes every edit straight back into the
 * MutableState and MutableIntState objects it was built with, so the owner reads results from
 * those states rather than from a return value. The master toggle is always composed, while the
 * pad toggles, detent slider and hint appear only while enabled.value is true. Each callback
 * lambda is remembered in its own replace group and reused, and the same nav object goes to every
 * control with indices 0 to 3 in the order they are composed.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Haptics page content: master toggle, per-pad toggles and the detent spacing slider with its hint. */
class HapticsDialogColumnContent(
    private val nav: ScNavState,
    private val enabled: MutableState<Boolean>,
    private val left: MutableState<Boolean>,
    private val right: MutableState<Boolean>,
    private val detent: MutableIntState,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Remembered values come back from the composer as Any?, so each callback is cast to its
     * function type before use, and the suppression covers those casts.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        
        scopeColumn: ColumnScope,
        composer: Composer,
        changed: Int
) {
        // When the change flags match this pattern and the composer allows skipping, nothing is
        // re-emitted and the previous output stays. This return comes before tracing starts, so no
        // trace end is owed.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(863982478, changed, -1, "app.jalmetra.ui.component.dialog.HapticsDialog.<anonymous>.<anonymous> (SteamControllerBindingEditor.kt:711)")
        }
        // Each callback is remembered once so its identity stays stable across recompositions.
        composer.startReplaceGroup(5004770)
        var onEnabledChange = composer.rememberedValue()
        // Composer.Empty means this slot has no stored value yet, which happens on the first
        // composition of the group; later passes get the same lambda back.
        if (onEnabledChange === Composer.Empty) {
            onEnabledChange = { value: Boolean -> enabled.value = value }
            composer.updateRememberedValue(onEnabledChange)
        }
        composer.endReplaceGroup()
        AnalogToggle("Haptics enabled", enabled.value, nav, 0, onEnabledChange as (Boolean) -> Unit, composer, 28038, 0)
        // Turning the master toggle off stops composing the controls below, but left, right and
        // detent keep their values because they live in the caller's states.
        if (enabled.value) {
            composer.startReplaceGroup(5004770)
            var onLeftChange = composer.rememberedValue()
            if (onLeftChange === Composer.Empty) {
                onLeftChange = { value: Boolean -> left.value = value }
                composer.updateRememberedValue(onLeftChange)
            }
            composer.endReplaceGroup()
            AnalogToggle("Left pad", left.value, nav, 1, onLeftChange as (Boolean) -> Unit, composer, 28038, 0)
            composer.startReplaceGroup(5004770)
            var onRightChange = composer.rememberedValue()
            if (onRightChange === Composer.Empty) {
                onRightChange = { value: Boolean -> right.value = value }
                composer.updateRememberedValue(onRightChange)
            }
            composer.endReplaceGroup()
            AnalogToggle("Right pad", right.value, nav, 2, onRightChange as (Boolean) -> Unit, composer, 28038, 0)
            Spacer(modifier = Modifier.height(8.dp), composer, 6)
            composer.startReplaceGroup(5004770)
            var onDetentChange = composer.rememberedValue()
            if (onDetentChange === Composer.Empty) {
                onDetentChange = { value: Int -> detent.intValue = value }
                composer.updateRememberedValue(onDetentChange)
            }
            composer.endReplaceGroup()
            // The slider gets detent.intValue as its current value and writes new values through
            // onDetentChange; 2000 and 12000 are passed alongside it, and index 3 follows the
            // three toggles' indices.
            AnalogSlider(
                "Detent spacing",
                detent.intValue,
                2000,
                12000,
                "",
                nav,
                3,
                onDetentChange as (Int) -> Unit,
                composer,
                14380422,
                0,
            )
            val modifier = Modifier.padding(top = 8.dp)
            val bodySmall = MaterialTheme.typography.bodySmall
            Text(
                text = "Detent spacing = pad travel between slide \"tick\" pulses; smaller = more frequent ticks.",
                modifier = modifier,
                style = bodySmall,
                composer = composer,
                changed = 54,
            )
        }
        // Closes the trace section opened above; both checks read isTraceInProgress, so start and
        // end stay paired.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
