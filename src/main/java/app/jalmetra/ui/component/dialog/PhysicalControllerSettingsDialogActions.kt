/*
 * Shows the dialog's two top-bar buttons, which reset or save the tuning state held in the
 * MutableState that the dialog body also reads. A failed save puts back the profile's stored
 * values and shows a snackbar through the caller's scope.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.jalmetra.ui.component.RingIconButton
import com.caltania.inputcontrols.ControlsProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.PhysicalControllerSettingsDialogActions(
    tuning: MutableState<PhysicalStickTuningState>,
    profile: ControlsProfile,
    onSave: () -> Unit,
    scope: CoroutineScope,
    saveFailedMessage: String,
    snackbarHostState: SnackbarHostState,
) {
    // Passes the copy into the profile as a lambda, so applyAndSavePhysicalControllerTuning
    // controls when tuning.value is written, and its Boolean result picks the failure path.
    fun saveTuning() {
        val saved = applyAndSavePhysicalControllerTuning(
            profile = profile,
            applyToProfile = { tuning.value.applyTo(profile) },
            save = onSave,
        )
        // On failure, reload the values stored in the profile and tell the user.
        if (!saved) {
            tuning.value = PhysicalStickTuningState.from(profile)
            // showSnackbar is a suspend call, so it is launched in the given scope rather than run
            // inside the click handler.
            scope.launch {
                snackbarHostState.showSnackbar(saveFailedMessage)
            }
        }
    }
    // Resets only the in-memory state; the profile stays unchanged until the check button saves.
    RingIconButton(
        onClick = { tuning.value = PhysicalStickTuningState.defaults() },
    ) {
        Icon(Icons.Filled.Refresh, contentDescription = null)
    }
    RingIconButton(
        onClick = ::saveTuning,
    ) {
        Icon(Icons.Filled.Check, contentDescription = null)
    }
}
