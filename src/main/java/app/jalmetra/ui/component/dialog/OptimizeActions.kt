package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.jalmetra.R
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeLadders
import app.jalmetra.optimize.OptimizeProfile
import app.jalmetra.optimize.OptimizeStatus
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hoisted, mutation-safe guard for the Optimize UI. Changes are applied on
 * [NonCancellable] so a half-written container toggle can't be abandoned.
 * Switching away from [OptimizeProfile.OFF] and continuing a ladder go
 * through [OptimizeGate] first; results surface via snackbar.
 */
class OptimizeActions(
    private val context: Context,
    private val scope: CoroutineScope,
    private val gate: OptimizeGate,
    internal val appId: String,
) {
    /** String resource of the last completed change's confirmation, or null. */
    var confirmation by mutableStateOf<Int?>(null)
        internal set
    /** True while a mutation is running. */
    var busy by mutableStateOf(false)
        internal set

    private fun perform(doneMessage: Int?, action: suspend () -> OptimizeController.ChangeResult) {
        // Set before launching so the UI shows busy at once, and an earlier confirmation never
        // stays on screen during a new change.
        busy = true
        confirmation = null
        scope.launch {
            // NonCancellable lets a change that has started finish, report its result and clear
            // busy even if the scope is cancelled midway.
            withContext(NonCancellable) {
                when (action()) {
                    OptimizeController.ChangeResult.GAME_RUNNING -> {
                        SnackbarManager.show(context.getString(R.string.optimize_game_running))
                    }
                    OptimizeController.ChangeResult.FAILED -> {
                        SnackbarManager.show(context.getString(R.string.optimize_undo_failed))
                    }
                    OptimizeController.ChangeResult.DONE -> {
                        // A null doneMessage gives no confirmation or snackbar on success;
                        // switching profiles and continuing a ladder pass null.
                        doneMessage?.let {
                            confirmation = it
                            SnackbarManager.show(context.getString(it))
                        }
                    }
                    // These results stay silent, but busy is still cleared below.
                    OptimizeController.ChangeResult.NO_CONTAINER,
                    OptimizeController.ChangeResult.NOT_PLAYED -> {}
                }
                busy = false
            }
        }
    }

    /**
     * Nothing is marked busy while the gate decides; perform starts only when the gate runs the
     * action.
     */
    private fun gated(action: () -> Unit) {
        scope.launch {
            gate.require(appId, action)
        }
    }

    /** Switching off runs directly; any other profile passes the gate first. */
    fun switchTo(profile: OptimizeProfile) {
        val run = {
            perform(null) { OptimizeController.setProfile(context, appId, profile) }
        }
        if (profile == OptimizeProfile.OFF) {
            run()
        } else {
            gated(run)
        }
    }

    fun continueLadder() = gated {
        perform(null) { OptimizeController.continueLadder(context, appId) }
    }

    fun restore() {
        perform(R.string.optimize_restored) { OptimizeController.restoreOriginal(context, appId) }
    }

    fun tap(active: OptimizeProfile, tapped: OptimizeProfile, status: OptimizeStatus?) {
        // OptimizeLadders decides what a tap means; NONE ignores the tap.
        when (OptimizeLadders.tap(active, tapped, status)) {
            OptimizeLadders.Tap.SWITCH -> switchTo(tapped)
            OptimizeLadders.Tap.CONTINUE -> continueLadder()
            OptimizeLadders.Tap.NONE -> {}
        }
    }
}
