package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.BethesdaGame

/**
 * A fully-planned ordering apply: the state keys, the target configured rows, the
 * recipes/ownership to persist, the rebuilt managed overlay, and the rebuild gate.
 */
internal data class ProfileOrderPlan(
    val profileId: String,
    val stateByInstallId: Map<String, ModProfileInstallStateEntity>,
    val disabledInstalls: List<ModProfileInstallStateEntity>,
    val configuredInstalls: List<ModProfileInstallStateEntity>,
    val installsToApply: List<ModProfileInstallStateEntity>,
    val rebuildManagedOverlay: Boolean,
    val overlayTransitionBlockerCount: Int,
    val missingTargetRepairInstallIds: Set<String>,
    val recipesByInstallId: Map<String, String?>,
    val ownershipByInstallId: Map<String, ModProfileInstallStateService.StagingOwnership?>,
    val reviewedPlansByInstallId: Map<String, ModRecipePlan?>,
    val recipesToPersistByInstallId: Map<String, String?>,
    val unconfiguredCount: Int,
    val unconfiguredNames: List<String>,
    val bethesdaGame: BethesdaGame?,
    val plugins: List<LoadOrderEntry>,
    val pluginIssues: List<PluginValidator.Issue>,
    val pluginAssetIssues: List<PluginValidator.Issue>,
)
