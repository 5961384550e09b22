/*
 * Keys the gate by the request's app id and defers the dialog to a lambda, so the answer is asked
 * for only when require invokes it.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController

/**
 * Awaits [OptimizeGate.require] for the current
 * [OptimizeController.CardRequest] with gate kind "continue".
 */
internal suspend fun optimizeCardContinueGate(
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    context: Context,
    card: OptimizeCard,
) {
    gate.require(request.appId) {
        // No proposal is passed here, unlike the cap gate.
        optimizeCardDialogAnswer(
            context = context,
            request = request,
            card = card,
            gateKind = "continue",
        )
    }
}
