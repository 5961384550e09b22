/*
 * Returns the previous ownership manifest stored for an install under its app's cache root, or
 * null.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall

fun readPreviousDeployment(context: Context, install: ModInstall): ModOwnershipManifest? {
    return ModOwnershipStore.readPrevious(NexusModManager.cacheRoot(context, install.appId), install.installId)
}
