/*
 * Pairs a control profile preview with an optional confirm label and confirm callback, both null
 * by default; the subtype says what confirming does.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.inputcontrols.ControlProfilePreview

internal sealed class ProfilePreviewAction(
    val preview: ControlProfilePreview,
    val confirmLabel: String? = null,
    val onConfirm: (() -> Unit)? = null,
) {
    class Apply(preview: ControlProfilePreview, confirmLabel: String? = null, onConfirm: (() -> Unit)? = null) : ProfilePreviewAction(preview, confirmLabel, onConfirm)
    class Import(preview: ControlProfilePreview, confirmLabel: String? = null, onConfirm: (() -> Unit)? = null) : ProfilePreviewAction(preview, confirmLabel, onConfirm)
    class Share(preview: ControlProfilePreview, confirmLabel: String? = null, onConfirm: (() -> Unit)? = null) : ProfilePreviewAction(preview, confirmLabel, onConfirm)
}
