/*
 * Shows the library dialog's snackbars through the given SnackbarHostState, so messages queued on
 * that state elsewhere appear here.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ControlProfileLibrarySnackbar(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbarHostState)
    }
}
