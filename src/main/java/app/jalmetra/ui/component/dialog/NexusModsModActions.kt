package app.jalmetra.ui.component.dialog

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModConfigurationDraftStore
import app.jalmetra.mods.ModDeploymentCoordinator
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModMaterializer
import app.jalmetra.mods.ModOverlayTransition
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModReconfigurationDiff
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.PlannedFileStatus
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.adoptHistoricalDeployment
import app.jalmetra.mods.cleanupFailedArchives
import app.jalmetra.mods.cleanupRedundantBackupsForApp
import app.jalmetra.ui.util.SnackbarManager
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun show(context: Context, resId: Int, vararg args: Any) = SnackbarManager.show(context.getString(resId, *args))

/** The placeable installs' states in [profile], lowest priority first. */
private suspend fun orderedStates(dao: ModDao, profile: ModProfile, installs: List<ModInstall>): List<ModProfileInstallState> =
    ModProfileManager.ensureStatesForInstalls(dao, profile, installs.filter(ModInstall::canPlaceFiles))
        .sortedWith(ThenByInstallIdComparator(Comparator { a, b -> compareValues(a.priority, b.priority) }))

/** Swaps the install with its neighbour in the profile's order ([direction] -1 earlier, +1 later). */
internal fun moveInstallPriority(
    scope: CoroutineScope,
    active: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    installsDelegate: State<List<ModInstall>>,
    installId: String,
    direction: Int,
) {
    scope.launch {
        val profile = active ?: activeProfile(dao, libraryItem)
        val states = orderedStates(dao, profile, installsDelegate.value)
        val index = states.indexOfFirst { it.installId == installId }
        val other = states.getOrNull(index + direction) ?: return@launch
        val now = System.currentTimeMillis()
        dao.upsertProfileInstallStates(listOf(states[index].copy(priority = other.priority, updatedAt = now), other.copy(priority = states[index].priority, updatedAt = now)))
        ProfileOrderChanges.bump()
    }
}

/** Puts the install above every other in the profile's order. */
internal fun makeInstallHighestPriority(
    scope: CoroutineScope,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    installs: State<List<ModInstall>>,
    installId: String,
) {
    scope.launch {
        val profile = activeProfile ?: activeProfile(dao, libraryItem)
        val states = orderedStates(dao, profile, installs.value).sortedWith(PriorityDescendingComparator())
        val state = states.firstOrNull { it.installId == installId } ?: return@launch
        if (states.first().installId == installId) return@launch
        dao.upsertProfileInstallStates(listOf(state.copy(priority = states.first().priority + 1, updatedAt = System.currentTimeMillis())))
        ProfileOrderChanges.bump()
    }
}

/** Counts order changes, so the dialog reloads its lists after one. */
internal object ProfileOrderChanges {
    val count = androidx.compose.runtime.mutableIntStateOf(0)

    fun bump() {
        count.intValue++
    }
}

/**
 * Turns an install on or off in the profile and deploys or removes its files at once; an install
 * without a placement is only marked, and the user is sent to place its files.
 */
internal fun setProfileInstallEnabled(
    scope: CoroutineScope,
    active: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File?,
    winePrefix: String,
    install: ModInstall,
    enabled: Boolean,
) {
    scope.launch {
        val profile = active ?: activeProfile(dao, libraryItem)
        val state = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).first()
        dao.upsertProfileInstallStates(listOf(state.copy(enabled = enabled, updatedAt = System.currentTimeMillis())))
        val skipped = ModDeploymentCoordinator.withGameLock(libraryItem.appId) {
            if (!enabled) {
                NexusModManager.disableInstall(context, install, true, gameRootDir, winePrefix)
            } else {
                val recipes = dao.getRecipesForInstall(install.installId)
                val reviewed = ModOwnershipStore.read(NexusModManager.cacheRoot(context, install.appId), install.installId)?.reviewedPlan
                if (recipes.isEmpty() && reviewed == null) {
                    show(context, R.string.nexus_place_files_first)
                    emptyList()
                } else {
                    dao.updateInstallEnabled(install.installId, true, install.status)
                    val result = NexusModManager.applyInstall(context, install, recipes, gameRootDir, winePrefix, false, profile.profileId, state.priority, reviewed)
                    result.errors.values.take(1).onEach { SnackbarManager.show(it) }.toList()
                }
            }
        }
        if (!enabled && skipped.isNotEmpty()) show(context, R.string.nexus_mod_deleted_with_skipped, skipped.size)
        ProfileOrderChanges.bump()
    }
}

/** Makes [profile] the game's active one; its order is deployed with the next "apply load order". */
internal fun activateProfile(
    scope: CoroutineScope,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    installsDelegate: State<List<ModInstall>>,
    profile: ModProfile,
) {
    scope.launch {
        ModProfileManager.activate(dao, profile)
        ModProfileManager.ensureStatesForInstalls(dao, profile, installsDelegate.value.filter(ModInstall::canPlaceFiles))
        show(context, R.string.nexus_profile_active, profile.name)
        ProfileOrderChanges.bump()
    }
}

internal fun runInstallHealthCheck(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String?,
    healthLoading: MutableState<Boolean>,
    healthReport: MutableState<ModHealthReport?>,
) {
    scope.launch {
        healthLoading.value = true
        try {
            healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
        } finally {
            healthLoading.value = false
        }
    }
}

/** Hands the report's text to whichever app the user picks to keep or send it. */
internal fun exportHealthReport(libraryItem: LibraryItem, scope: CoroutineScope, context: Context, report: ModHealthReport) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.nexus_health_report_title, libraryItem.name))
        .putExtra(Intent.EXTRA_TEXT, report.toText())
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { show(context, R.string.nexus_browser_unavailable) }
}

/** Records the files of an older applied install as its own, then checks the game again. */
internal fun adoptInstallOwnership(
    scope: CoroutineScope,
    installs: State<List<ModInstall>>,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File,
    winePrefix: String?,
    healthLoading: MutableState<Boolean>,
    healthReport: MutableState<ModHealthReport?>,
    ownerInstallId: String,
) {
    val install = installs.value.firstOrNull { it.installId == ownerInstallId } ?: return
    scope.launch {
        val profile = activeProfile ?: activeProfile(dao, libraryItem)
        val priority = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).first().priority
        val result = adoptHistoricalDeployment(context, install, dao.getRecipesForInstall(install.installId), gameRootDir, winePrefix.orEmpty(), profile.profileId, priority)
        result.errors.values.firstOrNull()?.let(SnackbarManager::show) ?: show(context, R.string.nexus_adopted, install.modName)
        runInstallHealthCheck(scope, context, libraryItem, gameRootDir, winePrefix, healthLoading, healthReport)
    }
}

/** Deploys the install again with the placement it had before its last deployment. */
internal fun restorePreviousDeployment(
    scope: CoroutineScope,
    installs: State<List<ModInstall>>,
    modApplyInProgress: MutableState<Boolean>,
    profileApplyInProgress: MutableState<Boolean>,
    context: Context,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String?,
    diagnosticsPaused: MutableState<Boolean>,
    loadingMessage: MutableState<String?>,
    selectedInstall: MutableState<ModInstall?>,
    selectedOwnership: MutableState<ModOwnershipManifest?>,
    selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    healthReport: MutableState<ModHealthReport?>,
    ownerInstallId: String,
) {
    if (modApplyInProgress.value || profileApplyInProgress.value) return
    val install = installs.value.firstOrNull { it.installId == ownerInstallId } ?: return
    scope.launch {
        modApplyInProgress.value = true
        diagnosticsPaused.value = true
        loadingMessage.value = context.getString(R.string.nexus_restoring_previous)
        try {
            val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
            val previous = ModOwnershipStore.readPrevious(cacheRoot, install.installId)?.reviewedPlan
            if (previous == null) {
                show(context, R.string.nexus_no_previous_deployment)
                return@launch
            }
            val profile = activeProfile ?: activeProfile(dao, libraryItem)
            val priority = ModProfileManager.ensureStatesForInstalls(dao, profile, listOf(install)).first().priority
            val result = ModDeploymentCoordinator.withGameLock(install.appId) {
                NexusModManager.applyInstall(context, install, dao.getRecipesForInstall(install.installId), gameRootDir, winePrefix, true, profile.profileId, priority, previous)
            }
            result.errors.values.firstOrNull()?.let(SnackbarManager::show)
            reviewedPlacementPlan.value = previous
            if (selectedInstall.value?.installId == install.installId) {
                selectedInstall.value = dao.getInstall(install.installId)
                val (current, before) = NexusModsOwnershipLoader(context, install).load()
                selectedOwnership.value = current
                selectedPreviousOwnership.value = before
            }
            healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
        } finally {
            modApplyInProgress.value = false
            diagnosticsPaused.value = false
            loadingMessage.value = null
        }
    }
}

/** Repairs the install's deployed files that went missing, then checks the game again. */
internal fun repairMissingFiles(
    scope: CoroutineScope,
    context: Context,
    dao: ModDao,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String?,
    installId: String,
    healthLoading: MutableState<Boolean>,
    healthReport: MutableState<ModHealthReport?>,
) {
    scope.launch {
        val install = dao.getInstall(installId) ?: return@launch
        val reviewed = ModOwnershipStore.read(NexusModManager.cacheRoot(context, install.appId), installId)?.reviewedPlan
        val result = ModDeploymentCoordinator.withGameLock(install.appId) {
            NexusModManager.repairMissingAppliedTargets(install, dao.getRecipesForInstall(installId), gameRootDir, winePrefix, reviewed)
        }
        result.errors.values.firstOrNull()?.let(SnackbarManager::show) ?: show(context, R.string.nexus_applied_files, result.created)
        runInstallHealthCheck(scope, context, libraryItem, gameRootDir, winePrefix, healthLoading, healthReport)
    }
}

internal fun refreshStorageBreakdown(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    scope.launch {
        storageLoading.value = true
        try {
            refreshModStorage(context, libraryItem, storageBreakdown)
        } finally {
            storageLoading.value = false
        }
    }
}

/** Deletes the backups no deployed mod needs and the archives of failed imports, then measures again. */
internal fun cleanRedundantBackups(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    scope.launch {
        storageLoading.value = true
        try {
            val freed = withContext(Dispatchers.IO) {
                cleanupRedundantBackupsForApp(context, libraryItem.appId).reclaimedBytes + cleanupFailedArchives(context, libraryItem.appId).reclaimedBytes
            }
            show(context, R.string.nexus_cleaned, app.jalmetra.utils.StorageUtils.formatBinarySize(freed))
            storageBreakdown.value = NexusModManager.scanStorageForApp(context, libraryItem.appId)
        } finally {
            storageLoading.value = false
        }
    }
}

/** Moves the named [masters] of [plugin] just before it in the plugins file and checks the order again. */
internal fun movePluginMastersBefore(
    context: Context,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    winePrefix: String,
    libraryItem: LibraryItem,
    scope: CoroutineScope,
    bethesdaGame: MutableState<BethesdaGame?>,
    gameRootDir: File,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    plugin: BethesdaPlugin,
    masters: List<String>,
) {
    val game = bethesdaGame.value ?: return
    val files = BethesdaPluginManager.pluginFiles(winePrefix, game, libraryItem.gameSource) ?: return
    val names = masters.map { it.lowercase(Locale.ROOT) }.toSet()
    val moving = bethesdaPlugins.value.filter { it.fileName.lowercase(Locale.ROOT) in names }
    val rest = bethesdaPlugins.value - moving.toSet()
    val at = rest.indexOfFirst { it.fileName.equals(plugin.fileName, ignoreCase = true) }.coerceAtLeast(0)
    val reordered = rest.take(at) + moving + rest.drop(at)
    scope.launch {
        withContext(Dispatchers.IO) { BethesdaPluginManager.updateManagedPluginsTxt(files.targetFile, reordered, game, gameRootDir, files.stateFile) }
        bethesdaPlugins.value = reordered
        bethesdaPluginIssues.value = BethesdaPluginManager.diagnosePluginMasters(reordered, game, gameRootDir, files.stateFile)
        bethesdaPluginAssetIssues.value = BethesdaPluginManager.diagnosePluginAssets(reordered)
        show(context, R.string.nexus_plugins_reordered)
    }
}

/** The plugins with those a collection orders placed in its order, before the rest. */
@JvmName("orderedByCollection")
internal fun applyCollectionPluginOrder(plugins: List<BethesdaPlugin>, order: List<String>): List<BethesdaPlugin> {
    if (order.isEmpty()) return plugins
    val index = order.mapIndexed { i, name -> name.lowercase(Locale.ROOT) to i }.toMap()
    val (ordered, rest) = plugins.partition { it.fileName.lowercase(Locale.ROOT) in index }
    return ordered.sortedBy { index.getValue(it.fileName.lowercase(Locale.ROOT)) } + rest
}

internal fun List<BethesdaPlugin>.applyCollectionPluginOrder(order: List<String>): List<BethesdaPlugin> = applyCollectionPluginOrder(this, order)

/** A deployed install is applied again only when something about it changed or is wrong. */
internal fun shouldApplyProfileInstall(install: ModInstall, active: Boolean, conflicted: Boolean, assetIssue: Boolean, needsRepair: Boolean): Boolean =
    install.status != "APPLIED" || !active || conflicted || assetIssue || needsRepair

/** The deployed overlay is taken down and built again when the order of shared files changed and that is safe. */
internal fun requiresManagedOverlayRebuild(runnable: Set<String>, active: Set<String>, transition: ModOverlayTransition): Boolean =
    transition.requiresRebuild && transition.safeToRebuild && active.any { it in runnable }

/**
 * Deploys the active profile's order under the game's lock and writes the plugins file. With
 * conflicts the user has not approved, nothing is deployed: the check is returned for approval.
 */
internal suspend fun applyProfileOrder(
    context: Context,
    dao: ModDao,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
    collectionPluginOrder: List<String>,
    allowOverwrite: Boolean,
): Pair<ProfileOrderApplyResult?, ProfileOrderConflictCheck?> {
    val plan = planProfileOrder(dao, libraryItem, context, winePrefix, gameRootDir, collectionPluginOrder, emptySet())
    val check = buildProfileOrderConflictCheck(plan, dao, gameRootDir, winePrefix)
    if (check.unapprovedConflicts.isNotEmpty() && !allowOverwrite) return null to check
    persistProfileOrderRecipes(plan, dao)
    val overwrite = Ref.BooleanRef().apply { element = allowOverwrite || check.hasOverwriteApprovals }
    return withContext(Dispatchers.IO) {
        profileOrderLock(libraryItem, plan, overwrite, gameRootDir, winePrefix, context, collectionPluginOrder).copy(blocked = plan.overlayTransitionBlockerCount)
    } to check
}

/**
 * The rows of the review list: each file of [plan] with its destination (and the one it had
 * before, from [diff]), its size in the extracted mod (first of [roots]), and the files the
 * previous placement had that this one drops, with [stalePlacementReason].
 */
internal suspend fun placementReviewRows(plan: ModInstallPlan, diff: ModReconfigurationDiff, roots: List<File>, stalePlacementReason: String): List<PlacementReviewRow> =
    withContext(Dispatchers.IO) {
        val before = diff.previous?.files.orEmpty().filter { it.status == PlannedFileStatus.PLACED }.associateBy { it.sourceRelativePath }
        val extracted = roots.firstOrNull()
        val rows = plan.files.map { file ->
            val target = if (file.status == PlannedFileStatus.PLACED) "${file.targetRoot}/${file.targetRelativePath}" else ""
            val previous = before[file.sourceRelativePath]?.let { "${it.targetRoot}/${it.targetRelativePath}" }?.takeIf { it != target }.orEmpty()
            PlacementReviewRow(
                source = file.sourceRelativePath, previousTarget = previous, target = target, reason = file.reason,
                sizeBytes = extracted?.let { File(it, file.sourceRelativePath).length() } ?: 0L, targetRoot = file.targetRoot,
                category = when (file.status) {
                    PlannedFileStatus.PLACED -> PlacementReviewCategory.PLACED
                    PlannedFileStatus.INTENTIONALLY_IGNORED -> PlacementReviewCategory.IGNORED
                    else -> PlacementReviewCategory.UNRESOLVED
                },
            )
        }
        val stale = before.keys - plan.files.filter { it.status == PlannedFileStatus.PLACED }.map { it.sourceRelativePath }.toSet()
        rows + stale.map { source ->
            val old = before.getValue(source)
            PlacementReviewRow(source, "${old.targetRoot}/${old.targetRelativePath}", "", stalePlacementReason, 0L, "", PlacementReviewCategory.IGNORED)
        }
    }

/**
 * Saves the placement being edited and deploys the selected install with it. Targets that other
 * files hold need the user's approval first: they are handed back in [pendingApply], and the
 * next call (with it set) replaces them, keeping backups.
 */
internal fun saveAndApply(
    context: Context,
    recipeDrafts: SnapshotStateList<RecipeDraft>,
    scope: CoroutineScope,
    selectedInstall: MutableState<ModInstall?>,
    roots: List<ResolvedModTargetRoot>,
    placementChoice: MutableState<String?>,
    automaticPlacementResult: MutableState<AutomaticPlacementResult?>,
    placementPlanPreview: MutableState<ModInstallPlan?>,
    reviewedPlacementPlan: MutableState<ModInstallPlan?>,
    selectedFomodInstaller: MutableState<FomodInstaller?>,
    modApplyInProgress: MutableState<Boolean>,
    diagnosticsPaused: MutableState<Boolean>,
    placementApplyStatusMessage: MutableState<String?>,
    loadingMessage: MutableState<String?>,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String?,
    riskyAutomaticPlanApproved: MutableState<Boolean>,
    dao: ModDao,
    pendingApply: MutableState<PendingProfileApply?>,
    activeProfile: ModProfile,
    selectedOwnership: MutableState<ModOwnershipManifest?>,
    selectedPreviousOwnership: MutableState<ModOwnershipManifest?>,
    placementApplyFailure: MutableState<PlacementApplyFailure?>,
    lastPlacementDrafts: MutableState<List<RecipeDraft>?>,
    placementNeededInstallIds: MutableState<Set<String>>,
) {
    val install = selectedInstall.value ?: return
    if (modApplyInProgress.value) return
    val automatic = placementChoice.value == PlacementChoice.AUTOMATIC.name
    val recipes = if (automatic) {
        automaticPlacementResult.value?.recommended?.drafts.orEmpty().map { it.copy(installId = install.installId) }
    } else {
        recipeDrafts.map { it.toRecipe(install.installId) }
    }
    val reviewed = when {
        automatic -> automaticPlacementResult.value?.recommended?.plan?.copy(installId = install.installId)?.withRiskyRootApproval(riskyAutomaticPlanApproved.value)
        placementChoice.value == PlacementChoice.FOMOD.name && selectedFomodInstaller.value != null -> reviewedPlacementPlan.value
        else -> null
    } ?: ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix).reviewedPlan
    placementPlanPreview.value = reviewed
    val approved = pendingApply.value != null
    scope.launch {
        modApplyInProgress.value = true
        diagnosticsPaused.value = true
        loadingMessage.value = context.getString(R.string.nexus_applying, install.modName)
        placementApplyFailure.value = null
        try {
            val (conflicts, unapproved) = applyConflictFilter(install, recipes, gameRootDir, winePrefix.orEmpty(), reviewed, dao)
            if (unapproved.isNotEmpty() && !approved) {
                pendingApply.value = PendingProfileApply(unapproved)
                return@launch
            }
            dao.replaceRecipes(install.installId, recipes)
            val priority = ModProfileManager.ensureStatesForInstalls(dao, activeProfile, listOf(install)).first()
            dao.upsertProfileInstallStates(listOf(priority.copy(enabled = true, updatedAt = System.currentTimeMillis())))
            val result = ModDeploymentCoordinator.withGameLock(libraryItem.appId) {
                NexusModManager.applyInstallLocked(
                    context, install, recipes, gameRootDir, winePrefix, approved || conflicts.isEmpty(), true, false,
                    activeProfile.profileId, priority.priority, reviewed, null,
                )
            }
            if (result.errors.isEmpty()) {
                placementApplyStatusMessage.value = context.getString(R.string.nexus_applied_files, result.created)
                lastPlacementDrafts.value = recipeDrafts.toList()
                placementNeededInstallIds.value = placementNeededInstallIds.value - install.installId
                ModConfigurationDraftStore.delete(NexusModManager.cacheRoot(context, install.appId), install.installId)
            } else {
                placementApplyFailure.value = PlacementApplyFailure(install.installId, install.modName, result.errors)
                placementApplyStatusMessage.value = context.getString(R.string.nexus_apply_failed, install.modName)
            }
            selectedInstall.value = dao.getInstall(install.installId)
            val (current, previous) = NexusModsOwnershipLoader(context, install).load()
            selectedOwnership.value = current
            selectedPreviousOwnership.value = previous
            ProfileOrderChanges.bump()
        } finally {
            if (approved) pendingApply.value = null
            modApplyInProgress.value = false
            diagnosticsPaused.value = false
            loadingMessage.value = null
        }
    }
}
