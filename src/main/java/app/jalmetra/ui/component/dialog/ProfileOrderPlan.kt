package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest

/**
 * A fully-planned ordering apply: the state keys, the target configured rows, the
 * recipes/ownership to persist, the rebuilt managed overlay, and the rebuild gate.
 */
internal data class ProfileOrderPlan(
    val profileId: String,
    val stateByInstallId: Map<String, ModProfileInstallState>,
    val disabledInstalls: List<ModInstall>,
    val configuredInstalls: List<ModInstall>,
    val installsToApply: List<ModInstall>,
    val rebuildManagedOverlay: Boolean,
    val overlayTransitionBlockerCount: Int,
    val missingTargetRepairInstallIds: Set<String>,
    val recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
    val ownershipByInstallId: Map<String, ModOwnershipManifest?>,
    val reviewedPlansByInstallId: Map<String, ModInstallPlan>,
    val recipesToPersistByInstallId: Map<String, List<ModPlacementRecipe>>,
    val unconfiguredCount: Int,
    val unconfiguredNames: List<String>,
    val bethesdaGame: BethesdaGame?,
    val plugins: List<BethesdaPlugin>,
    val pluginIssues: List<BethesdaPluginDependencyIssue>,
    val pluginAssetIssues: List<BethesdaPluginAssetIssue>,
)
