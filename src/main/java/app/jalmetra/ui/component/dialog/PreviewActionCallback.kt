/*
 * Requests a preview of one profile by writing a new ProfilePreviewAction into previewAction on
 * every call.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import app.jalmetra.inputcontrols.ControlProfilePreview

private class PreviewActionCallback(
    private val profilePreview: ControlProfilePreview,
    private val previewAction: MutableState<ProfilePreviewAction?>,
) : () -> Unit {
    override fun invoke() {
        previewAction.value = ProfilePreviewAction.Apply(preview = profilePreview)
    }
}
