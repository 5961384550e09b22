package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.R
import app.jalmetra.optimize.OptimizeController.ChangeResult
import app.jalmetra.ui.util.SnackbarManager

/**
 * Answers a card and shows a snackbar when the game is running or the undo
 * failed. Other outcomes stay silent.
 */
suspend fun answerSnackbar(
    appContext: Context,
    appId: String,
    card: OptimizeCard,
    action: String,
    profile: OptimizeProfile?,
) {
    // Listing every outcome by name keeps this when exhaustive, so a new ChangeResult value must
    // be handled here.
    when (OptimizeController.answerCard(appContext, appId, card, action, profile)) {
        ChangeResult.GAME_RUNNING -> SnackbarManager.show(appContext.getString(R.string.optimize_game_running))

        ChangeResult.FAILED -> SnackbarManager.show(appContext.getString(R.string.optimize_undo_failed))

        // These outcomes stay silent.
        ChangeResult.DONE, ChangeResult.NO_CONTAINER, ChangeResult.NOT_PLAYED -> Unit
    }
}
