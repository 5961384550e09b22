package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import java.io.File

/**
 * Deletes the duplicate install's overwrite manifests and database row,
 * then its archive (when a path is set) and its extracted directory.
 */
internal suspend fun ImportCollectionDuplicateCleanup(
    dao: ModDao,
    duplicate: ModInstall,
): Boolean {
    // Manifests are deleted before the install row.
    dao.deleteOverwriteManifests(duplicate.installId)
    dao.deleteInstall(duplicate.installId)
    // A blank archive path is skipped, and the archive delete result is ignored.
    File(duplicate.archivePath).takeIf { it.path.isNotBlank() }?.delete()
    // Only the directory removal decides the result.
    return File(duplicate.extractedPath).deleteRecursively()
}
