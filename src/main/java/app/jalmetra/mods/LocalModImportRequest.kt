/*
 * Holds the identifiers, source kind, names, version and byte size of one local mod import.
 */
package app.jalmetra.mods

internal data class LocalModImportRequest(
    val installId: String,
    val appId: String,
    val sourceType: LocalModSourceType,
    val modName: String,
    val sourceName: String,
    val version: String,
    val sizeBytes: Long,
)
