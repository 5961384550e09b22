/*
 * Summarizes an inspected local source: its kind, URIs, display name, declared size and counts.
 */
package app.jalmetra.mods

import android.net.Uri

internal data class LocalModSourceSelection(
    val type: LocalModSourceType,
    val uris: List<Uri>,
    val displayName: String,
    val sizeBytes: Long,
    val fileCount: Int,
    val directoryCount: Int = 0,
)
