/*
 * Builds the conflict report for applying a profile order: for each install not yet applied, it
 * scans conflicts against that install's recipes and reviewed plan, then drops the ones covered by
 * its stored overwrite manifests.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModMaterializer
import app.jalmetra.mods.scanConflicts
import app.jalmetra.mods.PlannedFileStatus
import java.io.File

internal suspend fun buildProfileOrderConflictCheck(
    plan: ProfileOrderPlan,
    dao: ModDao,
    gameRootDir: File,
    winePrefix: String?,
): ProfileOrderConflictCheck {
    // Installs already marked APPLIED are skipped, so they add neither conflicts nor manifests.
    val applyingInstalls = plan.installsToApply.filter { it.status != "APPLIED" }
    val overwrites = applyingInstalls.flatMap { install -> dao.getOverwriteManifests(install.installId) }
    val conflicts = applyingInstalls.flatMap { install ->
        ModMaterializer.scanConflicts(
            install,
            plan.recipesByInstallId[install.installId].orEmpty(),
            gameRootDir,
            winePrefix,
            plan.reviewedPlansByInstallId[install.installId],
        )
    }
    val unapprovedConflicts = ModMaterializer.filterUnapprovedConflicts(conflicts, overwrites)
    // True when any planned recipe, or any PLACED file in a reviewed plan, uses OVERWRITE_COPY; a
    // null file list counts as empty.
    val hasOverwriteApprovals = plan.recipesByInstallId.values.flatten().any { recipe -> recipe.mode == "OVERWRITE_COPY" } ||
        plan.reviewedPlansByInstallId.values.any { reviewedPlan ->
            reviewedPlan.files.orEmpty().any { preview ->
                preview.status == PlannedFileStatus.PLACED && preview.mode == "OVERWRITE_COPY"
            }
        }
    return ProfileOrderConflictCheck(conflicts, unapprovedConflicts, hasOverwriteApprovals)
}
