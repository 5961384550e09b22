/*
 * Builds the plan for applying a game's active mod profile: which installs are enabled, their
 * order, which must be redeployed, and what the plugin and ownership checks found. Data moves from
 * the DAO's installs and profile states, through placement recipes and ownership manifests read
 * from the mod cache, into the overlay and plugin diagnostics, and ends in one ProfileOrderPlan.
 * The active profile is fetched first because the per-install states are created and read against
 * it.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.BethesdaPlacementRecipeExpander
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModDeploymentVerifier
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipState
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModProfileOverlayPlanner
import app.jalmetra.mods.ModVerificationIssueType
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.reviewedPlanOrNull
import java.io.File

/**
 * Suspends for database access; conflictInstallIds only affects which installs are reapplied when
 * no overlay rebuild is required.
 */
internal suspend fun planProfileOrder(
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    winePrefix: String,
    gameRootDir: File,
    collectionPluginOrder: List<String>,
    conflictInstallIds: Set<String>,
): ProfileOrderPlan {
    val profile = ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
    val installs = dao.getInstallsForApp(libraryItem.appId)
    val placeableInstalls = installs.filter(ModInstall::canPlaceFiles)
    val states = ModProfileManager.ensureStatesForInstalls(dao, profile, placeableInstalls)
    val stateByInstall = states.associateBy(ModProfileInstallState::installId)
    // The == true test means an install with no state counts as disabled, the same as one whose
    // state is switched off.
    val disabledInstalls = placeableInstalls.filterNot { stateByInstall[it.installId]?.enabled == true }
    // Sorts by profile priority, then by mod name: priorities 2, 1, 1 on mods B, C, A give the
    // order A, C, B.
    val planned = placeableInstalls
        .filter { stateByInstall[it.installId]?.enabled == true }
        .sortedWith(compareBy<ModInstall> { stateByInstall[it.installId]?.priority }.thenBy { it.modName })
    val expandedRecipesByInstall = planned.associate { install ->
        val baseRecipes = dao.getRecipesForInstall(install.installId)
        val effective = BethesdaPlacementRecipeExpander.expand(libraryItem.name, install, baseRecipes)
        // Keeps the stored and expanded recipe lists side by side so the next steps can tell
        // whether expansion changed anything.
        install.installId to (baseRecipes to effective)
    }
    val recipesByInstall = expandedRecipesByInstall.mapValues { it.value.second }
    // Only installs whose expansion differs from their stored recipes get an override, and the
    // override holds the expanded list.
    val recipeRepairOverrides = expandedRecipesByInstall
        .filter { (_, recipes) -> recipes.second != recipes.first }
        .mapValues { (_, recipes) -> recipes.second }
    // Manifests are read for disabled installs too, so those installs also reach the overlay
    // transition; installs without a stored manifest are dropped.
    val ownershipManifests = placeableInstalls
        .mapNotNull { install ->
            ModOwnershipStore.read(
                NexusModManager.cacheRoot(context, libraryItem.appId),
                install.installId,
            )
        }
    val ownershipById = ownershipManifests.associateBy(ModOwnershipManifest::installId)
    val reviewedPlans = ownershipManifests
        .mapNotNull { manifest -> manifest.reviewedPlanOrNull()?.let { manifest.installId to it } }
        .toMap()
    // Installs with neither placement recipes nor a reviewed plan have nothing to deploy.
    val runnableInstalls = planned.filterNot {
        recipesByInstall[it.installId].isNullOrEmpty() && it.installId !in reviewedPlans
    }
    // Enabled installs with nothing to deploy; only their count and names reach the plan.
    val unmanagedInstalls = planned - runnableInstalls.toSet()
    val activeInstallIds = ownershipManifests
        .filter { it.state == ModOwnershipState.ACTIVE }
        .map { it.installId }
        .toSet()
    // Priorities come from every enabled state, including installs that are not runnable.
    val enabledPriorities = stateByInstall.values
        .filter { it.enabled }
        .associate { it.installId to it.priority }
    val overlayTransition = ModProfileOverlayPlanner.transition(ownershipManifests, enabledPriorities)
    val requiresManagedOverlayRebuild = requiresManagedOverlayRebuild(
        runnableInstalls.map(ModInstall::installId).toSet(),
        activeInstallIds,
        overlayTransition,
    )

    val detectedGame = BethesdaPluginManager.detectGame(libraryItem.name)
    val pluginOverlayFiles = detectedGame?.let {
        BethesdaPluginManager.pluginFiles(winePrefix, it, libraryItem.gameSource)
    }
    val pluginStateFile = pluginOverlayFiles?.stateFile
    // Plugins are detected only for runnable installs, and the collection's plugin order is
    // applied to the detected list afterwards.
    val detectedInstallPlugins = detectedGame?.let {
        BethesdaPluginManager.detectPlugins(
            runnableInstalls,
            recipesByInstall,
            stateByInstall.mapValues { it.value.priority },
            gameRootDir,
            winePrefix,
            pluginStateFile,
            ownershipById,
            true,
        )
    }.orEmpty().applyCollectionPluginOrder(collectionPluginOrder)
    val installPluginIssues = detectedGame?.let {
        BethesdaPluginManager.diagnosePluginMasters(
            detectedInstallPlugins,
            it,
            gameRootDir,
            pluginStateFile,
        )
    }.orEmpty()
    // With no detected game, the plugin list and both issue lists stay empty.
    val installPluginAssetIssues = if (detectedGame == null) {
        emptyList()
    } else {
        BethesdaPluginManager.diagnosePluginAssets(detectedInstallPlugins)
    }
    // Issues whose plugin has no install id are left out of this set.
    val pluginAssetIssueInstallIds = installPluginAssetIssues
        .mapNotNull { it.plugin.installId }
        .toSet()
    // Active installs are checked against their ownership manifest; others against their applied targets.
    val repairInstallIds = runnableInstalls
        .filter { install ->
            val manifest = ownershipById[install.installId]
            if (manifest != null && manifest.state == ModOwnershipState.ACTIVE) {
                ModDeploymentVerifier.verifyPresence(manifest).issues
                    .any { it.type == ModVerificationIssueType.MISSING }
            } else {
                NexusModManager.hasMissingAppliedTargets(
                    install,
                    recipesByInstall[install.installId] ?: emptyList(),
                    gameRootDir,
                    winePrefix,
                    reviewedPlans[install.installId],
                )
            }
        }
        .map(ModInstall::installId)
        .toSet()
    // A required overlay rebuild reapplies every runnable install; otherwise each install is
    // reapplied only if shouldApplyProfileInstall accepts its active, conflict, asset-issue and
    // repair flags.
    val runtimePlanned = if (requiresManagedOverlayRebuild) {
        runnableInstalls
    } else {
        runnableInstalls.filter { install ->
            shouldApplyProfileInstall(
                install,
                install.installId in activeInstallIds,
                install.installId in conflictInstallIds,
                install.installId in pluginAssetIssueInstallIds,
                install.installId in repairInstallIds,
            )
        }
    }
    // The count passed after the rebuild flag is the number of current verification issues only
    // when a rebuild is needed but not safe; otherwise it is zero.
    return ProfileOrderPlan(
        profile.profileId,
        stateByInstall,
        disabledInstalls,
        runnableInstalls,
        runtimePlanned,
        requiresManagedOverlayRebuild,
        if (overlayTransition.requiresRebuild && !overlayTransition.safeToRebuild)
            overlayTransition.currentVerification.issues.size else 0,
        repairInstallIds,
        recipesByInstall,
        ownershipById,
        reviewedPlans,
        recipeRepairOverrides,
        unmanagedInstalls.size,
        unmanagedInstalls.map(ModInstall::modName),
        detectedGame,
        detectedInstallPlugins,
        installPluginIssues,
        installPluginAssetIssues,
    )
}
