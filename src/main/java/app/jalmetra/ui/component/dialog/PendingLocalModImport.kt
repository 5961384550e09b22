/*
 * Holds a local mod source with its name, version, optional install id, and the estimated required
 * bytes set beside the available bytes.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.LocalModSourceSelection

internal data class PendingLocalModImport(
    val source: LocalModSourceSelection,
    val installId: String?,
    val modName: String,
    val version: String,
    val estimatedRequiredBytes: Long,
    val availableBytes: Long,
)
