/*
 * Wraps six captured values in a no-argument function object, and every call forwards them in
 * constructor order to optimizeCardAction15.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController
import kotlinx.coroutines.CoroutineScope

class OptimizeCardDialogLambda15(
    private val `$scope`: CoroutineScope,
    private val `$state`: MutableState<OptimizeBusyAction?>,
    private val `$gate`: OptimizeGate,
    private val `$request`: OptimizeController.CardRequest,
    private val `$context`: Context,
    private val `$card`: OptimizeCard,
) : Function0<Unit> {
    /**
     * Each call reuses the same captured instances, so a MutableState changed by one call is the
     * same one the next call sees.
     */
    override fun invoke() = optimizeCardAction15(
        `$scope`,
        `$state`,
        `$gate`,
        `$request`,
        `$context`,
        `$card`,
    )
}
