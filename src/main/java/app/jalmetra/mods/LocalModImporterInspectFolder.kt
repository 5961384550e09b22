/*
 * Inspects a document tree picked as a mod folder. The tree's root document ID is turned into a
 * document URI so the folder's display name can be read. The folder is then enumerated with a
 * cancellation checkpoint. Directories are left out of the file count and size total but are
 * counted separately.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

import app.jalmetra.R

import java.io.IOException

import kotlin.collections.listOf
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun LocalModImporter.inspectFolderSelection(
    treeUri: Uri,
    context: Context,
): LocalModSourceSelection {
    // Captured so the non-suspending checkpoint can still observe cancellation.
    val scopeContext = coroutineContext
    // A URI that is not a tree URI makes this lookup throw, and that is reported as an unreadable
    // source.
    val rootDocumentId = runCatching {
        DocumentsContract.getTreeDocumentId(treeUri)
    }.getOrElse { error ->
        throw IOException(context.getString(R.string.local_mod_unreadable), error)
    }
    val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId)
    val rootDisplayName = queryTreeDocument(context, rootUri).displayName
    val entries = enumerateFolder(
        context = context,
        treeUri = treeUri,
        checkpoint = { scopeContext.ensureActive() },
    )
    val files = entries.filterNot { it.directory }
    // A folder that is empty or holds only subdirectories is rejected.
    if (files.isEmpty()) {
        throw IOException(context.getString(R.string.local_mod_empty_folder))
    }
    return LocalModSourceSelection(
        type = LocalModSourceType.FOLDER,
        uris = listOf(treeUri),
        displayName = rootDisplayName,
        sizeBytes = declaredTotalBytes(context, files),
        fileCount = files.size,
        directoryCount = entries.count { it.directory },
    )
}
