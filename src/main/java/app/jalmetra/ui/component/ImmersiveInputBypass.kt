package app.jalmetra.ui.component

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Input routing for the immersive (XR) session, where the host reads the controller itself.
 * While [active], adjustable rows report their step actions here so the host can step the row
 * that is locked for adjustment; A only locks such a row and Back unlocks it.
 */
class ImmersiveInputBypass(val active: Boolean = false) {
    private val adjustments = LinkedHashMap<InteractionSource, Pair<() -> Unit, () -> Unit>>()

    /** The (decrease, increase) pair of the row most recently locked for adjustment, or null. */
    val activeAdjustment: Pair<() -> Unit, () -> Unit>?
        get() = synchronized(adjustments) { adjustments.values.lastOrNull() }

    /** Records the step actions of the row behind [source]; null withdraws them. */
    fun reportAdjustment(source: InteractionSource, adjustment: Pair<() -> Unit, () -> Unit>?) {
        synchronized(adjustments) {
            adjustments.remove(source)
            if (adjustment != null) adjustments[source] = adjustment
        }
    }
}

/** The bypass of the current session; an inactive one outside immersive mode. */
val LocalImmersiveInputBypass = staticCompositionLocalOf { ImmersiveInputBypass() }
