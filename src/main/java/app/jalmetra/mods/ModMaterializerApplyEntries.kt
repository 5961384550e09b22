/*
 * Carries out a complete materialization plan, placing each file as a symlink, a plain copy or an
 * overwriting copy with backups, and tallies created, skipped and backed-up counts. An incomplete
 * plan returns the blocked result before anything is written. Plan errors are kept, and a failing
 * operation is recorded against its target path while the remaining operations still run. One
 * backedUpTargets set is shared by every overwrite call in the run.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementMode

import java.io.File

internal fun applyPlanEntries(
    plan: ModMaterializationPlan,
    backupRoot: File,
    install: ModInstall,
    allowOverwrite: Boolean,
    deployedFiles: Set<Pair<String, String>>,
): ModPlacementResult {
    if (!plan.isComplete) return ModMaterializer.blockedResult(plan)
    var created = 0
    var skipped = 0
    var backupCount = 0
    // Insertion-ordered, so plan errors come first and operation failures follow in plan order; a
    // second failure on the same path replaces the first message.
    val errors = linkedMapOf<String, String>()
    errors.putAll(plan.errors)
    val manifests = mutableListOf<ModOverwriteManifest>()
    val backedUpTargets = mutableSetOf<String>()
    // Created up front, even when no operation ends up overwriting anything.
    backupRoot.mkdirs()
    plan.operations.forEach { operation ->
        try {
            // A link takes the place of what is at its target (another mod's file) as an overwrite
            // copy does, when approved.
            val linkReplaces = operation.mode == ModPlacementMode.SYMLINK && operation.targetExistedBefore &&
                ModMaterializer.resolveSymlinkTarget(operation.target)?.canonicalFile != operation.source.canonicalFile
            // A symlink whose target existed and does not resolve to this source, including one
            // that resolves to nothing, goes through the overwrite branch with linkReplaces set; a
            // target already linking to this source stays in the SYMLINK branch.
            when (if (linkReplaces) ModPlacementMode.OVERWRITE_COPY else operation.mode) {
                ModPlacementMode.SYMLINK -> {
                    if (ModMaterializer.ensureSymlink(operation.target, operation.source)) created += 1 else skipped += 1
                }
                ModPlacementMode.COPY -> {
                    if (ModMaterializer.copyWithoutOverwrite(operation.target, operation.source, install.installId)) created += 1 else skipped += 1
                }
                ModPlacementMode.OVERWRITE_COPY -> {
                    val overwrite = ModMaterializer.copyWithBackups(install, operation.target, operation.source, backupRoot, allowOverwrite, backedUpTargets, linkReplaces, deployedFiles)
                    created += overwrite.created
                    backupCount += overwrite.backedUp
                    manifests += overwrite.manifests
                }
            }
        } catch (error: Exception) {
            // The message pairs the exception class name with its message, for example
            // "IOException: denied".
            errors[operation.target.absolutePath] = "${error::class.simpleName}: ${error.message}"
        }
    }
    return ModPlacementResult(created, skipped, backupCount, errors, manifests)
}
