package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.mods.ModHealthAction
import app.jalmetra.mods.NexusImportState
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.StorageUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/** Mods: the profiles, the game's mods in their load order, and the plugins file's order. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NexusModsModsTab(state: NexusModsDialogState) {
    val profile = state.activeProfile.value
    SectionTitle(stringResource(R.string.nexus_profiles))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
        val activate = remember(state, state.installs) { ActivateProfileReference(state.scope, state.dao, state.libraryItem, state.context, state.installs) }
        state.profiles.value.forEach { item ->
            PlacementChoiceButton(item.name, item.profileId == profile?.profileId, { activate(item) })
        }
        RingTextButton(onClick = { state.pendingProfileNameEdit.value = PendingProfileNameEdit(null, "") }) { Text(stringResource(R.string.nexus_new_profile)) }
        if (profile != null) RenameButton { state.pendingProfileNameEdit.value = PendingProfileNameEdit(profile, profile.name) }
    }
    state.pendingProfileNameEdit.value?.let { edit -> ProfileNameDialog(state, edit) }
    Divider()

    val stateById = state.states.value.associateBy { it.installId }
    val ordered = state.installs.value.sortedWith(ProfileOrderThenByInstallId(ProfileOrderInstallComparator(stateById)))
    if (ordered.isEmpty()) Text(stringResource(R.string.nexus_no_mods))
    val setEnabled = SetProfileInstallEnabledReference(state.scope, profile, state.dao, state.libraryItem, state.context, state.gameRootDir, state.winePrefix)
    val move = MoveInstallPriorityReference(state.scope, profile, state.dao, state.libraryItem, state.installs)
    val makeHighest = NexusModsDialogMakeHighestPriorityAction(state.scope, profile, state.dao, state.libraryItem, state.installs)
    val retry = RetryInstallReferenceFor(state)
    ordered.forEach { install -> InstallRow(state, install, stateById[install.installId]?.enabled ?: install.enabled, setEnabled, move, makeHighest, retry) }
    Divider()

    RingButton(enabled = !state.profileApplyInProgress.value, onClick = { deployProfileOrder(state, allowOverwrite = false) }) {
        Text(stringResource(R.string.nexus_apply_order))
    }
    state.profileOrderCheck.value?.takeIf { it.unapprovedConflicts.isNotEmpty() }?.let { check ->
        AlertDialog(
            onDismissRequest = { state.profileOrderCheck.value = null },
            title = { Text(stringResource(R.string.nexus_replace_files_title)) },
            text = { Text(stringResource(R.string.nexus_replace_files, check.unapprovedConflicts.size)) },
            confirmButton = { RingButton(onClick = { deployProfileOrder(state, allowOverwrite = true) }) { Text(stringResource(R.string.nexus_replace)) } },
            dismissButton = { RingTextButton(onClick = { state.profileOrderCheck.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (state.bethesdaPlugins.value.isNotEmpty()) {
        SectionTitle(stringResource(R.string.nexus_plugins))
        val reorder = MovePluginMastersBeforeReference(
            state.context, state.bethesdaPlugins, state.winePrefix, state.libraryItem, state.scope, state.bethesdaGame, state.gameRootDir,
            state.bethesdaPluginIssues, state.bethesdaPluginAssetIssues,
        )
        val issues = state.bethesdaPluginIssues.value.associateBy { it.plugin.fileName }
        state.bethesdaPlugins.value.forEachIndexed { index, plugin ->
            Text("${index + 1}. ${if (plugin.enabled) "" else "(off) "}${plugin.fileName}")
            issues[plugin.fileName]?.let { issue ->
                Text(
                    stringResource(R.string.nexus_plugin_master_issue, (issue.unavailableMasters + issue.inactiveMasters + issue.laterMasters).distinct().joinToString()),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
                )
                if (issue.laterMasters.isNotEmpty()) {
                    RingTextButton(onClick = { reorder(plugin, issue.laterMasters) }) { Text(stringResource(R.string.nexus_move_masters_before)) }
                }
            }
        }
    }
}

/** Deploys the active profile's order; unapproved replacements wait for the user. */
private fun deployProfileOrder(state: NexusModsDialogState, allowOverwrite: Boolean) {
    state.profileOrderCheck.value = null
    state.scope.launch {
        state.profileApplyInProgress.value = true
        state.loadingMessage.value = state.context.getString(R.string.nexus_applying, state.libraryItem.name)
        try {
            val (result, check) = applyProfileOrder(state.context, state.dao, state.libraryItem, state.gameRootDir, state.winePrefix, state.collectionPluginOrder.value, allowOverwrite)
            if (result == null) {
                state.profileOrderCheck.value = check
            } else {
                state.bethesdaGame.value = result.game
                state.bethesdaPlugins.value = result.plugins
                state.bethesdaPluginIssues.value = result.missingMasterDiagnostics
                state.bethesdaPluginAssetIssues.value = result.assetDiagnostics
                SnackbarManager.show(
                    when {
                        result.blocked > 0 -> state.context.getString(R.string.nexus_order_blocked, result.blocked)
                        result.errors == 0 -> state.context.getString(R.string.nexus_order_applied)
                        else -> state.context.getString(R.string.nexus_order_errors, result.errors)
                    },
                )
            }
        } finally {
            state.profileApplyInProgress.value = false
            state.loadingMessage.value = null
            ProfileOrderChanges.bump()
        }
    }
}

@Composable
private fun InstallRow(
    state: NexusModsDialogState,
    install: ModInstall,
    enabled: Boolean,
    setEnabled: (ModInstall, Boolean) -> Unit,
    move: (String, Int) -> Unit,
    makeHighest: (String) -> Unit,
    retry: (ModInstall) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (install.canPlaceFiles()) CheckRow("", enabled) { setEnabled(install, it) }
            Column(Modifier.weight(1f)) {
                Text(install.modName, style = MaterialTheme.typography.bodyLarge)
                Text(
                    listOf(install.version, install.status, StorageUtils.formatBinarySize(install.sizeBytes)).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                )
                NexusImportState.lastError(install).takeIf { it.isNotBlank() && install.status in setOf("ERROR", "CANCELED") }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (install.canPlaceFiles()) {
                RingTextButton(onClick = { move(install.installId, -1) }) { Text("↑") }
                RingTextButton(onClick = { move(install.installId, 1) }) { Text("↓") }
                RingTextButton(onClick = { makeHighest(install.installId) }) { Text(stringResource(R.string.nexus_make_highest)) }
                RingTextButton(onClick = { state.selectForPlacement().invoke(install) }) { Text(stringResource(R.string.nexus_place_files)) }
            }
            if (install.status == "ERROR" || install.status == "CANCELED") {
                RingTextButton(onClick = { retry(install) }) { Text(stringResource(R.string.nexus_retry)) }
                if (install.archivePath.isNotBlank() && File(install.archivePath).isFile) {
                    RingTextButton(onClick = NexusModsDialogLambda3(
                        state.localBusy, state.context, state.scope, state.localStatus, state.managedProgress, state.libraryItem, state.localError, state.localWarning,
                        state.managedPreview, state.localSelection, state.dao, install.modName, File(install.archivePath), state.localName, state.localVersion,
                        state.localUrl, state.localTag, state.localDone,
                    )) { Text(stringResource(R.string.nexus_import_stored_archive)) }
                }
            }
            RingTextButton(onClick = {
                state.scope.launch {
                    DeleteInstallAndNotify(state.context, install, state.gameRootDir, state.winePrefix, state.selectedInstall).invoke()
                    // The list is read again, so the deleted mod leaves it.
                    state.reload.intValue++
                }
            }) { Text(stringResource(R.string.delete)) }
        }
    }
}

/** The retry of an install, with the dialog's pickers for local imports. */
@Composable
private fun RetryInstallReferenceFor(state: NexusModsDialogState): RetryInstallReference {
    val pickers = rememberLocalPickers(state)
    val authState = app.jalmetra.mods.NexusAuthManager.state.collectAsState()
    return RetryInstallReference(
        state.libraryItem, state.context, state.scope, state.loadingMessage, state.progress, state.importProgress, state.selectedInstall, state.selectedTab,
        state.placementChoice, state.recipeDrafts, state.defaultDraft.value, state.configurationDraftLoaded, state.reviewedPlacementPlan,
        state.automaticOptionSelections, state.riskyAutomaticPlanApproved, state.fomodSelectionDraft, state.automaticPlacementResult, state.dao,
        state.archiveEntries, state.selectedFomodInstaller, state.fomodEnvironment, state.gameRootDir, state.winePrefix, pickers.archive, pickers.files,
        pickers.folder, LocalModImportSelections.retryState(state.libraryItem.appId), authState, state.websiteAuthorizationWaiters, state.apiClient,
        state.pendingFileSelection, state.nexusAuthenticationUnavailableMessage, state.nexusAdultContentBlockedMessage,
    )
}

/** Names a new profile, or renames one. */
@Composable
private fun ProfileNameDialog(state: NexusModsDialogState, edit: PendingProfileNameEdit) {
    val name = remember(edit) { mutableStateOf(edit.initialName) }
    AlertDialog(
        onDismissRequest = { state.pendingProfileNameEdit.value = null },
        title = { Text(stringResource(if (edit.profile == null) R.string.nexus_new_profile else R.string.nexus_rename_profile)) },
        text = { NoExtractOutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true) },
        confirmButton = {
            RingButton(enabled = name.value.isNotBlank(), onClick = {
                val now = System.currentTimeMillis()
                val profile = edit.profile?.copy(name = name.value.trim(), updatedAt = now)
                    ?: ModProfile(UUID.randomUUID().toString(), state.libraryItem.appId, name.value.trim(), createdAt = now, updatedAt = now)
                state.pendingProfileNameEdit.value = null
                state.scope.launch {
                    runCatching { state.dao.upsertProfile(profile) }.onFailure { SnackbarManager.show(state.context.getString(R.string.nexus_profile_name_taken)) }
                    ProfileOrderChanges.bump()
                }
            }) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = { RingTextButton(onClick = { state.pendingProfileNameEdit.value = null }) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Issues: the health check with its remedies, the diagnostics of enabled mods, and storage. */
@Composable
internal fun NexusModsIssuesTab(state: NexusModsDialogState) {
    SectionTitle(stringResource(R.string.nexus_health))
    val runCheck = NexusModsDialogRunHealthCheckAction(state.scope, state.context, state.libraryItem, state.gameRootDir, state.winePrefix, state.healthLoading, state.healthReport)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RingButton(enabled = !state.healthLoading.value, onClick = runCheck) { Text(stringResource(R.string.nexus_run_health_check)) }
        state.healthReport.value?.let { report ->
            RingTextButton(onClick = { NexusModsDialogExportHealthReportAction(state.libraryItem, state.scope, state.context).invoke(report) }) {
                Text(stringResource(R.string.nexus_export_report))
            }
        }
    }
    val adopt = NexusModsDialogAdoptOwnershipAction(
        state.scope, state.installs, state.activeProfile.value, state.dao, state.libraryItem, state.context, state.gameRootDir, state.winePrefix,
        state.healthLoading, state.healthReport,
    )
    val restore = NexusModsDialogRestorePreviousAction(
        state.scope, state.installs, state.modApplyInProgress, state.profileApplyInProgress, state.context, state.activeProfile.value, state.dao,
        state.libraryItem, state.gameRootDir, state.winePrefix, state.diagnosticsPaused, state.loadingMessage, state.selectedInstall,
        state.selectedOwnership, state.selectedPreviousOwnership, state.reviewedPlacementPlan, state.healthReport,
    )
    state.healthReport.value?.let { report ->
        if (report.healthy) Text(stringResource(R.string.nexus_healthy))
        report.issues.forEach { issue ->
            Column(Modifier.fillMaxWidth()) {
                Text("${issue.modName}: ${issue.message}", color = if (issue.severity == app.jalmetra.mods.ModHealthSeverity.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                if (issue.targetPath.isNotEmpty()) Text(issue.targetPath, style = MaterialTheme.typography.bodySmall)
                val label = InstallHealthIssueLabel(issue)
                RingTextButton(onClick = {
                    when (issue.recommendedAction) {
                        ModHealthAction.REAPPLY_MISSING -> repairMissingFiles(
                            state.scope, state.context, state.dao, state.libraryItem, state.gameRootDir, state.winePrefix, issue.installId, state.healthLoading, state.healthReport,
                        )
                        ModHealthAction.ADOPT_OWNERSHIP -> adopt(issue.installId)
                        ModHealthAction.RESTORE_PREVIOUS -> restore(issue.installId)
                        ModHealthAction.REBUILD_PROFILE -> deployProfileOrder(state, allowOverwrite = false)
                        ModHealthAction.RECONFIGURE, ModHealthAction.REVIEW_PLACEMENT ->
                            state.installs.value.firstOrNull { it.installId == issue.installId }?.let { state.selectForPlacement().invoke(it) }
                    }
                }) { with(label) { invoke() } }
            }
        }
    }
    Divider()

    SectionTitle(stringResource(R.string.nexus_diagnostics))
    LaunchedEffect(state.installs.value, state.diagnosticsPaused.value) {
        if (!state.diagnosticsPaused.value) {
            val snapshot = loadModSnapshot(state.activeProfile.value, state.dao, state.libraryItem, state.context, state.gameRootDir, state.winePrefix, state.installs)
            state.snapshot.value = snapshot
            if (snapshot.gameDef != null) {
                state.bethesdaGame.value = snapshot.gameDef
                state.bethesdaPlugins.value = snapshot.plugins
                state.bethesdaPluginIssues.value = snapshot.masters
                state.bethesdaPluginAssetIssues.value = snapshot.assets
            }
        }
    }
    state.snapshot.value?.let { snapshot ->
        val names = state.installs.value.associate { it.installId to it.modName }
        if (snapshot.conflicts.isEmpty() && snapshot.missingRecipeInstallIds.isEmpty()) Text(stringResource(R.string.nexus_no_conflicts))
        val shown = if (state.showAllConflicts.value) snapshot.conflicts else snapshot.conflicts.take(5)
        shown.forEach { target ->
            Text(
                stringResource(
                    R.string.nexus_conflict_line, target.winner.file.targetPath.substringAfterLast('/'),
                    names[target.winner.installId].orEmpty(), target.contributors.map { names[it.installId].orEmpty() }.joinToString(),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (snapshot.conflicts.size > 5) RingTextButton(onClick = { state.showAllConflicts.value = !state.showAllConflicts.value }) {
            ShowAllConflictsTextLambda(state.showAllConflicts).invoke(this)
        }
        snapshot.missingRecipeInstallIds.forEach { Text(stringResource(R.string.nexus_needs_placement, names[it].orEmpty()), style = MaterialTheme.typography.bodySmall) }
    }
    Divider()

    SectionTitle(stringResource(R.string.nexus_storage))
    state.storageBreakdown.value?.let { storage ->
        Text(stringResource(R.string.nexus_storage_cleanable, StorageUtils.formatBinarySize(storage.cleanableBytes)))
        Text(stringResource(R.string.nexus_storage_archives, StorageUtils.formatBinarySize(storage.failedArchiveBytes)))
        Text(stringResource(R.string.nexus_storage_extracted, StorageUtils.formatBinarySize(storage.extractedCacheBytes)))
        Text(stringResource(R.string.nexus_storage_backups, StorageUtils.formatBinarySize(storage.backupBytes)))
        Text(stringResource(R.string.nexus_storage_redundant, storage.redundantBackupCount, StorageUtils.formatBinarySize(storage.redundantBackupBytes)))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RingTextButton(enabled = !state.storageLoading.value, onClick = NexusModsDialogRefreshStorageAction(state.scope, state.context, state.libraryItem, state.storageLoading, state.storageBreakdown)) {
            Text(stringResource(R.string.nexus_refresh))
        }
        RingTextButton(enabled = !state.storageLoading.value, onClick = NexusModsDialogCleanBackupsAction(state.scope, state.context, state.libraryItem, state.storageLoading, state.storageBreakdown)) {
            Text(stringResource(R.string.nexus_clean_up))
        }
    }
}
