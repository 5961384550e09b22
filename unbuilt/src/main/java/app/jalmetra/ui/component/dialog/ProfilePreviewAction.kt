/*
 * Pairs a control profile preview with an optional confirm label and confirm callback, both null
 * by default.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.inputcontrols.ControlProfilePreview

internal data class ProfilePreviewAction(
    val preview: ControlProfilePreview,
    val confirmLabel: String? = null,
    val onConfirm: (() -> Unit)? = null,
)
