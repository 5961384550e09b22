/*
 * Runs an action at once if signed in. Otherwise it reports sign-in is required for the game, if
 * one is given, and keeps the action in observable pending state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.jalmetra.api.AccountApi
import app.jalmetra.optimize.OptimizeController

class OptimizeGate {
    var pending by mutableStateOf<(() -> Unit)?>(null)

    suspend fun require(game: String?, action: () -> Unit) {
        if (AccountApi.loadSignedInState()) {
            action()
        } else {
            game?.let(OptimizeController::signInRequired)
            // A newer deferred action replaces any earlier one, so only the latest is kept.
            pending = action
        }
    }
}
