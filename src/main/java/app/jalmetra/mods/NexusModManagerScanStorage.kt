/*
 * Measures one app's mod storage on disk and sorts the bytes into orphaned, active-import archive,
 * active staging, retained backup and reclaimable backup totals. It reads installs and redundant
 * overwrite manifests from the DAO. It then builds sets of protected ids and archive files from
 * install statuses and the live download registry. Next it walks the archives, extracted and
 * backup folders under the app's cache and backup roots. Within each walk, the first matching
 * branch decides which total an entry feeds, so branch order matters.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import java.io.File

internal suspend fun scanStorageForApp(
    context: Context,
    appId: String,
): ModStorageBreakdown {
    val dao = NexusModManager.dao(context)
    val installs = dao.getInstallsForApp(appId)
    val redundantOverwriteManifests = dao.getRedundantOverwriteManifestsForApp(appId)
    val backupRoot = NexusModManager.backupRoot(context, appId)
    val backupPaths = NexusModManager.safeBackupPaths(
        backupRoot = backupRoot,
        candidates = redundantOverwriteManifests.map { overwrite -> overwrite.backupPath },
    )
    // Only paths that exist as regular files add their length; missing paths and directories add
    // 0.
    val reclaimableBackupBytes = backupPaths.sumOf { backupPath ->
        File(backupPath).takeIf(File::isFile)?.length() ?: 0L
    }
    val retainedInstallIds = installs.map { install -> install.installId }.toSet()
    // Import ids from live registry downloads for this app are added, so their extracted output
    // counts as active instead of orphaned.
    val protectedExtractedImportIds = NexusModManager.protectedExtractedImportIds(context, installs).toMutableSet()
    protectedExtractedImportIds += ModDownloadRegistry.observeDownloads().value.values
        .filter { download -> download.appId == appId }
        .map { download -> download.installId }

    // Archives of installs in ERROR state plus their partial files; listOfNotNull drops a null
    // partialFileFor result.
    val onlineVerificationTokens = installs
        .filter { install -> install.status == "ERROR" }
        .mapNotNull<ModInstall, File> { install ->
            install.archivePath.takeIf(String::isNotBlank)?.let(::File)
        }
        .flatMap { archive -> listOfNotNull(archive, NexusModManager.partialFileFor(archive)) }
        .toSet()

    val resumableArchives = installs
        .filter { install -> install.status in NexusModManager.resumableImportStatuses }
        .mapNotNull { install -> install.archivePath.takeIf(String::isNotBlank)?.let(::File) }
        .toSet()

    // Partial files are kept for ERROR installs as well as resumable ones, so neither is treated
    // as an orphaned ".part".
    val resumablePartialFiles = installs
        .filter { install ->
            install.status in NexusModManager.resumableImportStatuses ||
                install.status == "ERROR"
        }
        .mapNotNull { install ->
            install.archivePath
                .takeIf(String::isNotBlank)
                ?.let { archivePath -> NexusModManager.partialFileFor(File(archivePath)) }
        }
        .toSet()

    val archiveRoot = File(NexusModManager.cacheRoot(context, appId), "archives")
    var orphanBytes = 0L
    var activeImportArchiveBytes = 0L
    // A missing folder gives null from listFiles, which orEmpty turns into no iterations.
    archiveRoot.listFiles().orEmpty().forEach { file ->
        when {
            // Checked first, so an ERROR install's partial file counts here even though it is also
            // in resumablePartialFiles.
            file in onlineVerificationTokens -> activeImportArchiveBytes += file.length()
            file.extension.equals("part", ignoreCase = true) && file !in resumablePartialFiles -> {
                orphanBytes += file.length()
            }

            // Resumable archives and partials match no branch and are not counted in any total.
            file.isFile && file !in resumableArchives && file !in resumablePartialFiles -> orphanBytes += file.length()
        }
    }

    val extractedRoot = File(NexusModManager.cacheRoot(context, appId), "extracted")
    var activeStagingOutputBytes = 0L
    extractedRoot.listFiles().orEmpty().forEach { file ->
        val transientImportId = NexusModManager.transientExtractedImportId(file)
        when {
            // Transient output is active only while its import id is protected; a transient
            // directory for a finished import becomes orphaned.
            transientImportId != null -> {
                val transientBytes = NexusModManager.directorySize(file)
                if (transientImportId !in protectedExtractedImportIds) {
                    orphanBytes += transientBytes
                } else {
                    activeStagingOutputBytes += transientBytes
                }
            }

            // A directory named for neither a retained install nor a protected import is orphaned.
            file.isDirectory && file.name !in retainedInstallIds && file.name !in protectedExtractedImportIds -> {
                orphanBytes += NexusModManager.directorySize(file)
            }

            // Leftover ".tmp" directories are not counted.
            file.isDirectory && !file.name.endsWith(".tmp") ->
                activeStagingOutputBytes += NexusModManager.directorySize(file)
        }
    }

    var retainedBackupBytes = 0L
    // Any entry that is not a directory named for a retained install counts as orphaned, including
    // loose files.
    NexusModManager.backupRoot(context, appId).listFiles().orEmpty().forEach { file ->
        if (file.isDirectory && file.name in retainedInstallIds) {
            retainedBackupBytes += NexusModManager.directorySize(file)
        } else {
            orphanBytes += NexusModManager.directorySize(file)
        }
    }

    // Arguments are positional and must follow the constructor's order; backupPaths.size is the
    // count of reclaimable backups.
    return ModStorageBreakdown(
        orphanBytes,
        activeImportArchiveBytes,
        activeStagingOutputBytes,
        retainedBackupBytes,
        reclaimableBackupBytes,
        backupPaths.size,
    )
}
