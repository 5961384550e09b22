/*
 * Pairs one mod-owned file with its supplying install and priority.
 */
package app.jalmetra.mods

data class ModOverlayContribution(
    val installId: String,
    val priority: Int,
    val file: ModOwnedFile,
)
