/*
 * Hosts snackbars for the given state, so a message the save action shows through that same state
 * appears here.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
internal fun PhysicalControllerSettingsDialogSnackbar(
    snackbarHostState: SnackbarHostState,
) {
    SnackbarHost(hostState = snackbarHostState)
}
