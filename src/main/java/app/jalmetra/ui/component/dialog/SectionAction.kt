/*
 * Describes one dialog that confirms a chosen set of control profile sections.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.inputcontrols.ControlProfileSection

/**
 * When selected is omitted, it equals available, so every section starts chosen.
 */
internal data class SectionAction(
    val title: String,
    val available: Set<ControlProfileSection>,
    val selected: Set<ControlProfileSection> = available,
    val confirmLabel: String,
    val onConfirm: (Set<ControlProfileSection>) -> Unit,
)
