/*
 * Shows message in a snackbar and suspends until showSnackbar returns.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
