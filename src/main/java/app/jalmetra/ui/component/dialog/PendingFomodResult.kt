/*
 * Carries a FOMOD result as one value: recipe drafts, an install plan that may be null, counts of
 * unresolved entries and automatic conditional file installs, plus issue summaries, blocking
 * issues and selected options.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModInstallPlanIssue

data class PendingFomodResult(
    val drafts: List<RecipeDraft>,
    val plan: ModInstallPlan?,
    val unresolvedCount: Int,
    val placementIssueSummary: List<String>,
    val blockingIssues: List<ModInstallPlanIssue>,
    val selectedOptions: List<String>,
    val automaticConditionalFileInstalls: Int,
)
