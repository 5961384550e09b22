/*
 * Removes entries in the app's archive, extracted and backup folders that no install record or
 * live download still needs, and returns the bytes freed. Keep-sets come from the install records
 * first: archives of resumable imports, .part files beside archives of resumable or failed
 * imports, and protected import ids. Each folder is then walked against these sets.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

suspend fun cleanupOrphanedFiles(
    context: Context,
    appId: String,
): ModCleanupResult {
    val cacheRoot = NexusModManager.cacheRoot(context, appId)
    val archiveFiles = File(cacheRoot, "archives").listFiles().orEmpty()
    val extractedFiles = File(cacheRoot, "extracted").listFiles().orEmpty()
    val backupFiles = NexusModManager.backupRoot(context, appId).listFiles().orEmpty()
    val dao = NexusModManager.dao(context)
    val installs = dao.getInstallsForApp(appId)
    val knownInstallIds = installs.map { it.installId }.toSet()
    val protectedImportIds = NexusModManager.protectedExtractedImportIds(context, installs)
    val resumableArchives = installs
        .filter { it.status in NexusModManager.resumableImportStatuses }
        .mapNotNull { it.archivePath.takeIf(String::isNotBlank)?.let(::File) }
        .toSet()
    val activeArchives = installs
        .filter { it.status in NexusModManager.resumableImportStatuses || it.status == "ERROR" }
        .mapNotNull { it.archivePath.takeIf(String::isNotBlank)?.let(::File) }
    // A partial's name is the archive name plus .part in the same folder, so mod.zip gives
    // mod.zip.part.
    val activePartials = activeArchives.map { File(it.parentFile, "${it.name}.part") }.toSet()
    var bytesReclaimed = 0L

    archiveFiles.forEach { archive ->
        if (ownedByActiveImport(appId, archive)) return@forEach
        if (archive.extension.equals("part", ignoreCase = true)) {
            if (archive !in activePartials) {
                bytesReclaimed += NexusModManager.deleteFileBytes(archive)
            }
        } else if (archive.isFile && archive !in resumableArchives) {
            bytesReclaimed += NexusModManager.deleteFileBytes(archive)
        }
    }
    extractedFiles.forEach { extracted ->
        val transientImportId = NexusModManager.transientExtractedImportId(extracted)
        if (transientImportId != null) {
            if (
                transientImportId !in protectedImportIds &&
                ModDownloadRegistry.get(transientImportId) == null
            ) {
                bytesReclaimed += NexusModManager.deleteDirectoryBytes(extracted)
            }
            return@forEach
        }
        // A directory named after a known install id is kept, and so is any name registered as a
        // live download.
        if (extracted.isDirectory && extracted.name !in knownInstallIds) {
            if (ModDownloadRegistry.get(extracted.name) == null) {
                bytesReclaimed += NexusModManager.deleteDirectoryBytes(extracted)
            }
        }
    }
    // Backups are kept only for install ids still on record, and plain files in this folder are
    // left alone.
    backupFiles.filter(File::isDirectory).forEach { installBackup ->
        if (installBackup.name !in knownInstallIds) {
            bytesReclaimed += NexusModManager.deleteDirectoryBytes(installBackup)
        }
    }

    return ModCleanupResult(bytesReclaimed)
}

/**
 * A file belongs to a live download of this app when its name equals the install id or starts with
 * that id followed by an underscore.
 */
private fun ownedByActiveImport(
    appId: String,
    file: File,
): Boolean = ModDownloadRegistry.observeDownloads().value.values.any { download ->
    download.appId == appId &&
        (file.name == download.installId || file.name.startsWith("${download.installId}_"))
}
