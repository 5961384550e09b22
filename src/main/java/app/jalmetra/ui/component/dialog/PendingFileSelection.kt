/*
 * Groups a Nexus mod reference, its mod info and its list of files into one immutable value.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.NexusModFile

import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModReference

data class PendingFileSelection(
    val reference: NexusModReference,
    val modInfo: NexusModInfo,
    val files: List<NexusModFile>,
)
