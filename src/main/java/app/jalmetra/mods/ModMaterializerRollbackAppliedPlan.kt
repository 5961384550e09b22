/*
 * Undoes an applied materialization plan on the IO dispatcher in three passes and returns the
 * paths it left in place. Symlinks the plan created go first, longest path first so nested links
 * are removed before their parents. Created files are then deleted only while their hash still
 * matches the source, and directories created by copy operations lose their install marker and are
 * pruned when empty. Anything changed or failing is kept and listed as quarantined.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModPlacementMode
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ModMaterializer.rollbackAppliedPlan(
    restoredOverwriteTargets: Set<String>,
    plan: ModMaterializationPlan,
): List<String> = withContext(Dispatchers.IO) {
    val quarantined = mutableListOf<String>()
    // Restored overwrite targets are normalized to the same key form as normalizedTargetKey, so
    // files put back over an original are skipped and the restored original is not deleted.
    val restoredOverwriteKeys = restoredOverwriteTargets.mapTo(mutableSetOf()) { WindowsPathIdentity.absoluteKey(File(it)) }
    plan.operations.filter { operation ->
        operation.mode == ModPlacementMode.SYMLINK && !operation.targetExistedBefore
    }.sortedByDescending { it.target.absolutePath.length }.forEach { symlink ->
        runCatching { removeSymlink(symlink.target, symlink.source, quarantined) }
            .onFailure { quarantined += symlink.target.absolutePath }
    }

    plan.files.asReversed()
        .filter { file ->
            file.mode != ModPlacementMode.SYMLINK &&
                !file.targetExistedBefore &&
                file.normalizedTargetKey !in restoredOverwriteKeys
        }.forEach { file ->
        runCatching {
            val target = file.target
            if (target.exists() || Files.isSymbolicLink(target.toPath())) {
                val targetHash = if (target.isFile) sha256(target) else ""
                val sourceHash = if (file.source.isFile) sha256(file.source) else ""
                // Both hashes are empty when neither side is a regular file, so the blank check
                // keeps two non-files from counting as a match; a file edited after copying gets a
                // different hash and is quarantined.
                if (target.isFile && targetHash.isNotBlank() && targetHash == sourceHash) {
                    target.delete()
                    target.parentFile?.let { parent -> deleteEmptyDirs(parent, target.parentFile?.parentFile) }
                } else {
                    quarantined += target.absolutePath
                }
            }
        }.onFailure {
            quarantined += file.target.absolutePath
        }
    }

    plan.operations.asReversed()
        .filter { operation -> operation.mode == ModPlacementMode.COPY && operation.source.isDirectory && !operation.targetExistedBefore }
        .forEach { operation ->
            runCatching {
                val root = operation.target.absoluteFile.toPath().normalize()
                // Keep directories that still hold copied files from this plan.
                val planCreatedBelowTarget = plan.files.any { file ->
                    file.mode == ModPlacementMode.COPY &&
                        file.target.absoluteFile.toPath().normalize().startsWith(root) &&
                        (file.target.exists() || Files.isSymbolicLink(file.target.toPath()))
                }
                if (planCreatedBelowTarget) return@runCatching

                // Only remove the marker written by this install.
                val marker = File(operation.target, ".jalmetra_mod_install")
                // A marker whose text differs from this installId is left alone; a failed delete
                // throws so the directory lands in the quarantine list.
                if (marker.isFile && marker.readText() == plan.installId && !marker.delete()) {
                    throw IllegalStateException("Could not remove rollback marker")
                }
                deleteEmptyDirs(operation.target, operation.target.parentFile)
            }.onFailure {
                quarantined += operation.target.absolutePath
            }
        }
    // The same path can be added twice, for example by removeSymlink and again by its onFailure
    // handler.
    quarantined.distinct()
}
