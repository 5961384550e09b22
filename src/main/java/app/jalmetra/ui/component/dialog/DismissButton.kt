/*
 * Shows the dialog's close button. When nothing has been edited, a click dismisses the dialog at
 * once; otherwise the click only raises a flag so that a confirmation can be shown first.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen

@Composable
internal fun DismissButton(
    onDismiss: () -> Unit,
    hasUnsavedChanges: MutableState<Boolean>,
    showExitConfirmation: MutableState<Boolean>,
) {
    RingIconButton(
        onClick = {
            // Ask for confirmation before discarding unsaved edits
            if (hasUnsavedChanges.value) {
                // The dialog stays open here and onDismiss is not called, so whatever reads
                // showExitConfirmation is left to offer the exit.
                showExitConfirmation.value = true
            } else {
                onDismiss()
            }
        },
        modifier = Modifier.focusOnOpen(),
    ) {
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel))
    }
}
