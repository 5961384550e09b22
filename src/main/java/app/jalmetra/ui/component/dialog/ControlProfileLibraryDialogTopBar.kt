/*
 * Draws the control profile library dialog's top app bar, whose title and navigation icon both
 * follow the shared createDialog flag. The back button and the import and create buttons all read
 * or write that same MutableState, so one flag switches the bar between library mode and
 * create-form mode. Import and create are hidden while the form is open and disabled while loading
 * is true, so a new action cannot start while another is in progress.
 */
package app.jalmetra.ui.component.dialog

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.focusOnOpen

/**
 * Holds the dialog's state objects, not copies of their values, so writes from these buttons reach
 * every composable reading the same MutableState.
 */
internal class ControlProfileLibraryDialogTopBar(
    private val createDialog: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, *>,
    private val loading: MutableState<Boolean>,
    private val createName: MutableState<String>,
    private val createFromCurrent: MutableState<Boolean>,
    private val createSections: MutableState<Set<ControlProfileSection>>,
) {
    @Composable
    operator fun invoke() {
        CenterAlignedTopAppBar(
            title = { ControlProfileLibraryDialogTitle(createDialog = createDialog) },
            navigationIcon = {
                RingIconButton(
                    // Back closes the create form first, then the dialog itself
                    onClick = {
                        if (createDialog.value) {
                            // Clearing the flag recomposes the title, the icon and the actions,
                            // which brings the import and create buttons back.
                            createDialog.value = false
                        } else {
                            onDismiss()
                        }
                    },
                    modifier = Modifier.focusOnOpen(),
                    content = { ControlProfileLibraryDialogIconContent(createDialog = createDialog) },
                )
            },
            actions = {
                if (!createDialog.value) {
                    // Opens the system document picker for JSON, plain text or any type, and the
                    // chosen file goes to the callback that importLauncher was registered with.
                    RingIconButton(
                        onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
                        enabled = !loading.value,
                        content = { Icon(Icons.Default.FileUpload, stringResource(R.string.control_profile_import)) },
                    )
                    // Hands all four create-form states to openCreate in a single call, including
                    // the flag that shows the form.
                    RingIconButton(
                        onClick = {
                            openCreate(
                                createName = createName,
                                createFromCurrent = createFromCurrent,
                                createSections = createSections,
                                createDialog = createDialog,
                            )
                        },
                        enabled = !loading.value,
                        content = { Icon(Icons.Default.Create, stringResource(R.string.control_profile_create)) },
                    )
                }
            },
        )
    }
}
