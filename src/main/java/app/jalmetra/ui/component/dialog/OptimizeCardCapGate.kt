/*
 * Has the same shape as the continue gate, plus a proposal. The gate is keyed by the request's app
 * id, not by the card.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeProfile

/**
 * Awaits [OptimizeGate.require] for the current [OptimizeController.CardRequest] with
 * gate kind "cap" and the supplied [capProfile].
 */
internal suspend fun optimizeCardCapGate(
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    capProfile: OptimizeProfile,
    context: Context,
    card: OptimizeCard,
) {
    gate.require(request.appId) {
        // This runs only when require invokes the lambda, so nothing is asked for before then.
        optimizeCardDialogAnswer(
            context = context,
            request = request,
            card = card,
            gateKind = "cap",
            proposal = capProfile,
        )
    }
}
