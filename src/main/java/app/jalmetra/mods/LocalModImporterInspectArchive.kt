/*
 * Checks one archive document the user picked before import and describes it as a one-file
 * selection. Its name and size are queried first. A stream is then opened and a single byte is
 * read to prove the content is readable and not empty. Cancellation is checked before the query
 * and again before the read.
 */
package app.jalmetra.mods

import android.content.Context
import android.net.Uri

import app.jalmetra.R

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.collections.listOf
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun LocalModImporter.inspectArchiveSelection(
    context: Context,
    uri: Uri,
): LocalModSourceSelection {
    coroutineContext.ensureActive()
    val metadata = queryOpenDocument(context, uri)
    openLocalInputStream(context, uri, IOException(context.getString(R.string.local_mod_unreadable)))
        ?.use { stream ->
            coroutineContext.ensureActive()
            val firstByte = try {
                stream.read()
            } catch (error: Exception) {
                // Cancellation has to pass through unchanged instead of being reported as an
                // unreadable file.
                if (error is CancellationException) throw error
                throw IOException(context.getString(R.string.local_mod_unreadable), error)
            }
            if (firstByte < 0) {
                throw IOException(context.getString(R.string.local_mod_empty))
            }
        } ?: throw IOException(context.getString(R.string.local_mod_unreadable))
    return LocalModSourceSelection(
        type = LocalModSourceType.ARCHIVE,
        uris = listOf(uri),
        displayName = metadata.displayName,
        sizeBytes = metadata.sizeBytes ?: 0L,
        fileCount = 1,
    )
}
