/*
 * Outcome of resolving a Nexus mod reference: Resolved carries the reference, its mod info and
 * file, while four data objects mark failures that carry no data.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModReference

sealed interface BrowserFirstNexusResolution {
    data class Resolved(
        val reference: NexusModReference,
        val modInfo: NexusModInfo,
        val file: NexusModFile,
    ) : BrowserFirstNexusResolution

    data object Invalid : BrowserFirstNexusResolution

    data object WrongAccount : BrowserFirstNexusResolution

    data object Expired : BrowserFirstNexusResolution

    data object MissingFile : BrowserFirstNexusResolution
}
