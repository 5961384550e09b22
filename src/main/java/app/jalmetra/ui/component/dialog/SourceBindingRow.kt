/*
 * Looks up src's binding in profile.buttons by its name and shows it through SourceRow.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable

import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScSource

@Composable
private fun SourceBindingRow(src: ScSource, profile: ScEditableProfile, open: () -> Unit) {
    // A source with no entry is shown with a default EditBinding().
    SourceRow(src, profile.buttons[src.name] ?: EditBinding(), open)
}
