/*
 * Passes a list of picked file Uris to LocalModImporter.inspectFiles in one suspending call.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri

import app.jalmetra.mods.LocalModImporter

internal suspend fun inspectLocalFiles(
                    context: Context,
                    uris: List<Uri>,
                ) = LocalModImporter.inspectFiles(context, uris)
