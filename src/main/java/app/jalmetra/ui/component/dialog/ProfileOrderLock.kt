/*
 * Applies a ProfileOrderPlan for one game inside ModDeploymentCoordinator.withGameLock keyed by
 * the item's appId. It disables installs, optionally tears down and rebuilds the whole managed
 * overlay, then applies or repairs each install. Plugins are rebuilt only if no errors occurred
 * and a Bethesda game is detected: detection, collection ordering, the managed plugins file write,
 * then master and asset diagnostics. effectiveAllowOverwrite is a Ref shared with the caller, so a
 * forced overwrite stays visible after return.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModDeploymentCoordinator
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Serializes profile-order deploy + plugins.txt rewrite under a per-game lock.
 */
internal suspend fun profileOrderLock(
    libraryItem: LibraryItem,
    plan: ProfileOrderPlan,
    effectiveAllowOverwrite: Ref.BooleanRef,
    gameRootDir: File,
    winePrefix: String,
    context: Context,
    collectionPluginOrder: List<String>,
): ProfileOrderApplyResult = ModDeploymentCoordinator.withGameLock(
    appId = libraryItem.appId,
) {
    // Number of entries reported by disableInstall across all disable passes
    var removed = 0
    // Disabled installs are removed first, restoring backups, before anything is applied.
    for (install in plan.disabledInstalls) {
        removed += NexusModManager.disableInstall(
            context, install, restoreBackups = true,
            gameRootDir = gameRootDir, winePrefix = winePrefix,
        ).size
    }

    if (plan.rebuildManagedOverlay) {
        // A rebuild disables every configured install, last one first, so the following loop
        // reapplies from a clean state.
        for (install in plan.configuredInstalls.asReversed()) {
            removed += NexusModManager.disableInstall(
                context, install, restoreBackups = true,
                gameRootDir = gameRootDir, winePrefix = winePrefix,
            ).size
        }
        // Writing through the Ref forces overwrite for every apply below and for the caller.
        effectiveAllowOverwrite.element = true
    }

    var err = 0
    for (install in plan.installsToApply) {
        val recipes = plan.recipesByInstallId[install.installId]
            ?: emptyList()
        // Repair is chosen only when overwrite is off, the install is already APPLIED and it is
        // listed for missing-target repair; every other case does a full apply.
        val result = if (!effectiveAllowOverwrite.element &&
            install.status == "APPLIED" &&
            plan.missingTargetRepairInstallIds.contains(install.installId)
        ) {
            NexusModManager.repairMissingAppliedTargets(
                install = install,
                recipes = recipes,
                gameRootDir = gameRootDir,
                gamePrefixPath = winePrefix,
                reviewedPlan = plan.reviewedPlansByInstallId[install.installId],
            )
        } else {
            NexusModManager.applyInstall(
                context,
                if (plan.rebuildManagedOverlay) install.copy(status = "DISABLED") else install,
                recipes, gameRootDir, winePrefix,
                allowOverwrite = effectiveAllowOverwrite.element,
                profileId = plan.profileId,
                priority = plan.stateByInstallId[install.installId]?.priority ?: 0,
                reviewedPlan = plan.reviewedPlansByInstallId[install.installId],
            )
        }
        err += result.errors.size
        // Normal mode stops at the first failing install, while a rebuild keeps going and sums all
        // errors, e.g. 2 then 1 error gives err 3.
        if (result.errors.isNotEmpty() && !plan.rebuildManagedOverlay) break
    }

    val game = BethesdaPluginManager.detectGame(libraryItem.name)
    // The plugins file is left untouched whenever any apply error occurred or the game is not
    // recognised.
    if (err == 0 && game != null) {
        // With no plugin file target, the result carries the counts but no game or plugin data.
        val target = BethesdaPluginManager.pluginFiles(
            winePrefix,
            game,
            libraryItem.gameSource,
        ) ?: return@withGameLock ProfileOrderApplyResult(err, null, emptyList(), emptyList(), emptyList(), removed)
        // Detection sees every configured install as APPLIED, not only those applied in this pass.
        val apiApplied = plan.configuredInstalls.map { install ->
            install.copy(status = "APPLIED")
        }
        // Stored ownership of the installs applied in this pass replaces the plan's entries; a
        // null read keeps the plan's value.
        val ownership = plan.ownershipByInstallId.toMutableMap()
        for (install in plan.installsToApply) {
            ModOwnershipStore.read(
                NexusModManager.cacheRoot(context, libraryItem.appId),
                install.installId,
            )?.let { ownership[install.installId] = it }
        }
        val plugins = BethesdaPluginManager.detectPlugins(
            installs = apiApplied,
            recipesByInstallId = plan.recipesByInstallId,
            installOrderById = plan.stateByInstallId.mapValues { it.value.priority },
            gameRootDir = gameRootDir,
            gamePrefixPath = winePrefix,
            stateFile = target.stateFile,
            ownershipByInstallId = ownership,
            allowApproximateBsas = true,
        )
        // The collection order is applied before writing, so the file and both diagnostics use the
        // same order.
        val collectionOrdered = applyCollectionPluginOrder(plugins, collectionPluginOrder)
        BethesdaPluginManager.updateManagedPluginsTxt(
            targetPluginFile = target.targetFile,
            plugins = collectionOrdered,
            game = game,
            gameRootDir = gameRootDir,
            stateFile = target.stateFile,
        )
        val missing = BethesdaPluginManager.diagnosePluginMasters(
            plugins = collectionOrdered,
            game = game,
            gameRootDir = gameRootDir,
            pluginTargetFile = target.targetFile,
        )
        val assetDiagnostics = BethesdaPluginManager.diagnosePluginAssets(collectionOrdered)
        ProfileOrderApplyResult(
            errors = err,
            game = game,
            plugins = collectionOrdered,
            missingMasterDiagnostics = missing,
            assetDiagnostics = assetDiagnostics,
            removed,
        )
    } else {
        // Errors or an unknown game yield empty plugin data but still report the error and removed
        // counts.
        ProfileOrderApplyResult(err, null, emptyList(), emptyList(), emptyList(), removed)
    }
}
