/*
 * Shows a message in the given snackbar host, suspending until the snackbar is dismissed or its
 * action is performed.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, message: String) {
    snackbarHostState.showSnackbar(message)
}
