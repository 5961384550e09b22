/*
 * Copies backed-up files back over their targets from overwrite manifests and returns the target
 * paths it could not restore. A missing backup file or a target whose hash differs from the
 * recorded installed hash is reported; a blank backup path is skipped silently.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModOverwriteManifest

import java.io.File

internal fun restoreBackups(manifests: List<ModOverwriteManifest>): List<String> {
    val issues = mutableListOf<String>()
    val seenTargets = mutableSetOf<String>()
    // Longest target paths first; each target is restored at most once.
    manifests.sortedByDescending { it.targetPath.length }.forEach { manifest ->
        if (!seenTargets.add(WindowsPathIdentity.absoluteKey(File(manifest.targetPath)))) return@forEach
        val target = File(manifest.targetPath)
        val backup = manifest.backupPath.takeIf { it.isNotBlank() }?.let(::File) ?: return@forEach
        if (!backup.isFile) {
            issues += manifest.targetPath
            return@forEach
        }
        // A missing target gets an empty hash and is restored.
        val targetHash = if (target.isFile) ModMaterializer.sha256(target) else ""
        if (targetHash.isNotBlank() && targetHash != manifest.installedHash) {
            issues += manifest.targetPath
            return@forEach
        }
        ModMaterializer.deleteTargetSymlinkIfPresent(target)
        target.parentFile?.mkdirs()
        backup.copyTo(target, overwrite = true)
    }
    return issues
}
