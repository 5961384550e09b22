/*
 * Describes one listed file or directory with size, modification time, ownership impacts and
 * owning install ids.
 */
package app.jalmetra.ui.component.dialog

import java.io.File

data class DestinationBrowserEntry(
    val file: File,
    val directory: Boolean,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val impacts: Set<DestinationOwnershipImpact>,
    val ownerInstallIds: Set<String>,
    val virtual: Boolean = false,
)
