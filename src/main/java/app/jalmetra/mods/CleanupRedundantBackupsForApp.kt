/*
 * Reclaims disk space for one app: it deletes the backup files of redundant overwrite manifests,
 * removes those manifest rows, then prunes empty backup directories.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModOverwriteManifest

import java.io.File

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun cleanupRedundantBackupsForApp(context: Context, appId: String): ModCleanupResult {
    val dao = NexusModManager.dao(context)
    val manifests: List<ModOverwriteManifest> = dao.getRedundantOverwriteManifestsForApp(appId)
    val backupRoot = NexusModManager.backupRoot(context, appId)
    // Only paths that safeBackupPaths accepts under backupRoot are deleted, and the set collapses
    // duplicates, so a backup shared by several manifests is deleted and counted once.
    val reclaimable = NexusModManager.safeBackupPaths(backupRoot, manifests.map { it.backupPath }).toSet()
    val reclaimed = reclaimable.sumOf { path -> NexusModManager.deleteFileBytes(File(path)) }
    // Manifest rows are removed in batches of 500 ids.
    manifests
        .filter { NexusModManager.safeBackupPathOrNull(backupRoot, it.backupPath) in reclaimable }
        .map { it.manifestId }
        .chunked(500)
        .forEach { ids -> dao.deleteOverwriteManifestsByIds(ids) }
    NexusModManager.deleteEmptyDirectories(backupRoot)
    return ModCleanupResult(reclaimed)
}
