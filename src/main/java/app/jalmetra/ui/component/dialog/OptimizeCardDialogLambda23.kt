/*
 * A no-argument function object that forwards its seven captured values to optimizeCardAction23 on
 * every call.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController
import kotlinx.coroutines.CoroutineScope

/**
 * Takes two separate MutableState<OptimizeBusyAction?> slots, $state and $busyAction. Swapping
 * them at construction would still compile, but they would reach optimizeCardAction23 in each
 * other's positions.
 */
class OptimizeCardDialogLambda23(
    private val `$state`: MutableState<OptimizeBusyAction?>,
    private val `$scope`: CoroutineScope,
    private val `$busyAction`: MutableState<OptimizeBusyAction?>,
    private val `$gate`: OptimizeGate,
    private val `$request`: OptimizeController.CardRequest,
    private val `$context`: Context,
    private val `$card`: OptimizeCard,
) : Function0<Unit> {
    override fun invoke() = optimizeCardAction23(
        `$state`,
        `$scope`,
        `$busyAction`,
        `$gate`,
        `$request`,
        `$context`,
        `$card`,
    )
}
