/*
 * Deletes every install recorded for an app through NexusModManager.deleteInstall, then wipes the
 * app's cache and backup roots, returning all skipped entries in install order.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun deleteInstallsForApp(
    context: Context,
    appId: String,
    restoreBackups: Boolean,
    gameRootDir: File?,
    winePrefix: String,
): List<String> {
    val installs = NexusModManager.dao(context).getInstallsForApp(appId)
    val skipped = installs.flatMap {
        NexusModManager.deleteInstall(context, it, restoreBackups, gameRootDir, winePrefix)
    }
    NexusModManager.cacheRoot(context, appId).deleteRecursively()
    NexusModManager.backupRoot(context, appId).deleteRecursively()
    return skipped
}
