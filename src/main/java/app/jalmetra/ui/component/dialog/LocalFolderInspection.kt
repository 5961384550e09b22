/*
 * Passes one folder Uri to LocalModImporter.inspectFolder and returns whatever it yields.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri

import app.jalmetra.mods.LocalModImporter

internal suspend fun inspectLocalFolder(
                    context: Context,
                    uri: Uri,
                ) = LocalModImporter.inspectFolder(context, uri)
