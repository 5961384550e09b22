/*
 * Builds a selection from files picked one by one. The picked URIs are expanded into source
 * entries, with a cancellation check passed in as the non-suspending checkpoint. The result keeps
 * each entry's URI, the entry count and the sum of the declared sizes.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri

import app.jalmetra.R
import app.jalmetra.mods.LocalModImporter.SourceEntry

import kotlin.collections.single
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun LocalModImporter.inspectFilesSelection(
    context: Context,
    uris: List<Uri>,
): LocalModSourceSelection {
    // Captured so the non-suspending checkpoint can still observe cancellation.
    val scopeContext = coroutineContext
    val files = enumerateLooseFiles(
        context = context,
        uris = uris,
        checkpoint = { scopeContext.ensureActive() },
    )
    return LocalModSourceSelection(
        type = LocalModSourceType.FILES,
        uris = files.map(SourceEntry::uri),
        displayName = if (files.size == 1) {
            files.single().relativePath
        } else {
            context.getString(R.string.local_mod_selected_files, files.size)
        },
        sizeBytes = declaredTotalBytes(context, files),
        fileCount = files.size,
    )
}
