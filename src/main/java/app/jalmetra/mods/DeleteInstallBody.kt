/*
 * Removes one mod install completely. It first disables the install, then on the IO dispatcher
 * deletes the database rows, ownership and journal records, the archive, the extracted files and
 * the backups, and returns the skipped list from disabling.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun deleteInstallBody(
    context: Context,
    install: ModInstall,
    restoreBackups: Boolean,
    gameRootDir: File?,
    winePrefix: String,
): List<String> {
    // Disabling runs first, while the manifest rows and backup directory removed below still
    // exist.
    val skipped = NexusModManager.disableInstallLocked(
        context,
        install,
        restoreBackups,
        gameRootDir,
        winePrefix,
    )
    return withContext(Dispatchers.IO) {
        val dao = NexusModManager.dao(context)
        dao.deleteOverwriteManifests(install.installId)
        dao.deleteInstall(install.installId)
        val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
        ModOwnershipStore.delete(cacheRoot, install.installId)
        ModDeploymentJournalStore.delete(cacheRoot, install.installId)
        // A blank archivePath means there is no archive; otherwise the archive and its sibling
        // ".part" file are deleted.
        if (install.archivePath.isNotBlank()) {
            val archive = File(install.archivePath)
            archive.delete()
            archive.parentFile?.let { parent -> File(parent, archive.name + ".part").delete() }
        }
        File(install.extractedPath).deleteRecursively()
        // Also clears the ".tmp" and ".previous" siblings of the extracted directory.
        File(install.extractedPath + ".tmp").deleteRecursively()
        File(install.extractedPath + ".previous").deleteRecursively()
        // Backups are kept per install, in a folder named by installId under the app's backup
        // root.
        File(NexusModManager.backupRoot(context, install.appId), install.installId).deleteRecursively()
        skipped
    }
}
