/*
 * Restores only when OptimizeLadders finds something restorable in the active state; otherwise it
 * returns the state unchanged with true, skipping OptimizeController.restore.
 */
package app.jalmetra.optimize

import android.content.Context
import com.caltania.container.Container

suspend fun restoreOriginalStep(
    context: Context, appId: String, container: Container,
    store: OptimizeStore, state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> {
    if (!OptimizeLadders.hasRestorable(state.active)) return state to true
    return OptimizeController.restore(
        context,
        appId,
        container,
        store,
        state,
        LadderState.PAUSED,
        true,
    )
}
