/*
 * Re-creates planned mod files that are missing from the game directory without replacing anything
 * already there. It rebuilds the plan with false passed to materializationPlan and returns the
 * blocked result if that plan is incomplete. Otherwise it fills gaps per operation, and the result
 * always reports zero backups and no manifests.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModPlacementMode

import java.io.File
import java.nio.file.Files

import kotlin.collections.emptyList

internal fun repairMissingTargetsEntries(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    reviewedPlan: ModInstallPlan,
): ModPlacementResult {
    var created = 0
    var skipped = 0
    val plan = ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix, false, reviewedPlan)
    if (!plan.isComplete) return ModMaterializer.blockedResult(plan)
    val errors = linkedMapOf<String, String>()
    errors.putAll(plan.errors)
    plan.operations.forEach { operation ->
        try {
            when (operation.mode) {
                ModPlacementMode.SYMLINK -> {
                    // A dangling symlink fails exists() but is still a link, so the isSymbolicLink
                    // check keeps it from being replaced; either case counts as skipped.
                    if (operation.target.exists() || Files.isSymbolicLink(operation.target.toPath())) skipped += 1
                    else if (ModMaterializer.ensureSymlink(operation.target, operation.source)) created += 1 else skipped += 1
                }
                // Overwrite copies share the plain-copy path here, using copyMissingFiles rather
                // than the backup-taking overwrite path.
                ModPlacementMode.COPY, ModPlacementMode.OVERWRITE_COPY -> {
                    val result = ModMaterializer.copyMissingFiles(operation.target, operation.source)
                    created += result.created
                    skipped += result.skipped
                }
            }
        } catch (error: Exception) {
            errors[operation.target.absolutePath] = "${error::class.simpleName}: ${error.message}"
        }
    }
    return ModPlacementResult(created, skipped, 0, errors, emptyList())
}
