package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan

/**
 * Result of FOMOD option selection; plan is nullable, so callers must handle no plan.
 */
data class PendingFomodResult(
    val drafts: List<AddModDraft>,
    val plan: ModInstallPlan?,
    val unsupportedCount: Int,
    val unresolvedDetails: List<ModInstallPlanIssue>,
    val blockingIssues: List<ModInstallPlanIssue>,
    val selectedOptions: List<FomodInstaller.SelectedOption>,
    val conditionalRuleCount: Int,
)
