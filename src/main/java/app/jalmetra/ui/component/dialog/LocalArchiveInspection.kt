/*
 * Passes a single archive Uri to LocalModImporter.inspectArchive, suspending until it returns.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri

import app.jalmetra.mods.LocalModImporter

internal suspend fun inspectLocalArchive(
                    context: Context,
                    uri: Uri,
                ) = LocalModImporter.inspectArchive(context, uri)
