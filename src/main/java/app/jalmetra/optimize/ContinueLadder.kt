package app.jalmetra.optimize

import com.caltania.container.Container

/**
 * The change behind continuing a ladder: resumes the plan in the stored state and reports
 * success.
 */
internal fun continueLadder(
    container: Container,
    store: OptimizeStore,
    state: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> = OptimizeLadders.resumed(state) to true
