/*
 * Describes one archive entry by path, directory flag and byte size.
 */
package app.jalmetra.mods

internal data class ModArchiveEntry(
    val path: String,
    val directory: Boolean,
    val sizeBytes: Long,
)
