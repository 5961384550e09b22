/*
 * Deletes the archive and its partial file for each of the app's installs marked ERROR, and
 * returns the bytes freed as a ModCleanupResult.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

suspend fun cleanupFailedArchives(
    context: Context,
    appId: String,
): ModCleanupResult {
    val dao = NexusModManager.dao(context)
    var bytesReclaimed = 0L

    val failedInstalls = dao.getInstallsForApp(appId)
        .filter { it.status == "ERROR" }

    for (install in failedInstalls) {
        // The status is read again, and the registry is checked on both sides of that read, so an
        // install that began downloading or left ERROR after the list was taken is skipped.
        val wasOwned = ModDownloadRegistry.get(install.installId) != null
        val currentlyFailed = dao.getInstall(install.installId)?.status == "ERROR"
        val isDownloadNow = ModDownloadRegistry.get(install.installId) != null
        if (wasOwned || !currentlyFailed || isDownloadNow) continue

        val archivePath = install.archivePath.takeIf { it.isNotBlank() }
        if (archivePath != null) {
            val archive = File(archivePath)
            bytesReclaimed += NexusModManager.deleteFileBytes(archive)
            bytesReclaimed += NexusModManager.deleteFileBytes(NexusModManager.partialFileFor(archive))
        }
    }

    return ModCleanupResult(bytesReclaimed)
}
