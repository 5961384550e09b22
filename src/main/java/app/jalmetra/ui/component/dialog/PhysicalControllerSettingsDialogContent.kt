/*
 * Builds the dialog's centered top app bar, with a title from string resources, a navigation icon
 * wired to onDismiss, and the reset and save buttons. It passes its arguments unchanged to
 * PhysicalControllerSettingsDialogActions, so the buttons work on the caller's state, profile,
 * scope and snackbar host rather than copies made here.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import com.caltania.inputcontrols.ControlsProfile
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PhysicalControllerSettingsDialogContent(
    tuning: MutableState<PhysicalStickTuningState>,
    profile: ControlsProfile,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    saveFailedMessage: String,
    snackbarHostState: SnackbarHostState,
) {
    CenterAlignedTopAppBar(
        title = { Text(stringResource(R.string.physical_controller_settings_dialog_title)) },
        navigationIcon = { PhysicalControllerSettingsDialogNavigationIcon(onDismiss = onDismiss) },
        actions = {
            PhysicalControllerSettingsDialogActions(
                tuning = tuning,
                profile = profile,
                onSave = onSave,
                scope = scope,
                saveFailedMessage = saveFailedMessage,
                snackbarHostState = snackbarHostState,
            )
        },
    )
}
