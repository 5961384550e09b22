/*
 * Captures the inputs for the review rows so a coroutine can build them later; review hands them
 * unchanged to placementReviewRows.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModReconfigurationDiff
import java.io.File

internal class PlacementPlanReviewRowsTask(
    private val plan: ModInstallPlan,
    private val diff: ModReconfigurationDiff,
    private val roots: List<File>,
    private val stalePlacementReason: String,
) {
    suspend fun review() = placementReviewRows(plan, diff, roots, stalePlacementReason)
}
