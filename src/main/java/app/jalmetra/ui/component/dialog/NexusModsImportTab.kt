package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.ModDownloadRegistry
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusConnectionState
import app.jalmetra.mods.NexusModManager
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.utils.StorageUtils
import kotlinx.coroutines.launch

/** Import: the Nexus Mods account, an address to import from, collections, and local files. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NexusModsImportTab(state: NexusModsDialogState) {
    val authState = NexusAuthManager.state.collectAsState()
    val downloads by ModDownloadRegistry.observeDownloads().collectAsState()
    val pickers = rememberLocalPickers(state)

    SectionTitle(stringResource(R.string.nexus_account))
    val auth = authState.value
    Text(
        when (auth.connectionState) {
            NexusConnectionState.CONNECTED -> stringResource(R.string.nexus_connected_as, auth.account?.name.orEmpty())
            NexusConnectionState.CONNECTING -> stringResource(R.string.nexus_connecting)
            NexusConnectionState.DISCONNECTED -> stringResource(R.string.nexus_not_connected)
        },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (auth.connectionState) {
            NexusConnectionState.CONNECTED -> RingTextButton(onClick = remember(state) {
                DisconnectNexusAccountReference(state.scope, state.nexusAuthActionInProgress, state.context, state.pendingFileSelection, state.pendingCollectionSelection)
            }) { Text(stringResource(R.string.nexus_disconnect)) }
            NexusConnectionState.CONNECTING -> RingTextButton(onClick = remember(state) {
                CancelNexusAuthorizationReference(state.scope, state.nexusAuthActionInProgress)
            }) { Text(stringResource(R.string.cancel)) }
            NexusConnectionState.DISCONNECTED -> RingButton(onClick = remember(state) {
                ConnectNexusAccountReference(state.scope, state.nexusAuthActionInProgress, state.context, authState)
            }) { Text(stringResource(R.string.nexus_connect)) }
        }
    }
    Divider()

    SectionTitle(stringResource(R.string.nexus_import_from_url))
    val resolveUrl = ResolveUrlAndImportReference(
        state.context, state.scope, authState, state.nexusUrl, state.apiClient, state.loadingMessage, state.progress, state.importProgress,
        state.pendingFileSelection, state.pendingCollectionSelection, state.selectedTab, state.nexusAuthenticationUnavailableMessage,
        state.nexusAdultContentBlockedMessage, state.libraryItem, state.websiteAuthorizationWaiters, state.selectedInstall, state.placementChoice,
        state.recipeDrafts, state.defaultDraft.value, state.configurationDraftLoaded, state.reviewedPlacementPlan, state.automaticOptionSelections,
        state.riskyAutomaticPlanApproved, state.fomodSelectionDraft, state.automaticPlacementResult, state.dao, state.archiveEntries,
        state.selectedFomodInstaller, state.fomodEnvironment, state.gameRootDir, state.winePrefix,
    )

    NoExtractOutlinedTextField(
        value = state.nexusUrl.value,
        onValueChange = { state.nexusUrl.value = it },
        label = { Text(stringResource(R.string.nexus_url_label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    RingButton(
        enabled = state.nexusUrl.value.isNotBlank() && state.loadingMessage.value == null,
        onClick = resolveUrl,
    ) { Text(stringResource(R.string.nexus_import)) }

    val active = downloads.values.firstOrNull { it.appId == state.libraryItem.appId }
    val message = state.loadingMessage.value ?: active?.let { stringResource(R.string.nexus_importing, it.modName) }
    if (message != null) NexusModsImportProgressContent(active?.progress, message, state.progress)

    state.pendingFileSelection.value?.let { selection ->
        SectionTitle(stringResource(R.string.nexus_choose_file, selection.modInfo.name))
        selection.files.forEach { file ->
            Column(Modifier.fillMaxWidth().ringClickable {
                state.pendingFileSelection.value = null
                state.nexusUrl.value = app.jalmetra.mods.NexusLinks.filePage(selection.reference.copy(fileId = file.fileId))
                resolveUrl()
            }) {
                Text(file.name)
                Text("${file.category} ${file.version} · ${StorageUtils.formatBinarySize(file.sizeBytes)}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    state.pendingCollectionSelection.value?.let { CollectionSection(state, it) }
    Divider()

    SectionTitle(stringResource(R.string.nexus_import_from_device))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        RingTextButton(enabled = !state.localBusy.value, onClick = {
            state.pickerOpen.value = true
            pickers.archive.launch(arrayOf("*/*"))
        }) { Text(stringResource(R.string.nexus_pick_archive)) }
        RingTextButton(enabled = !state.localBusy.value, onClick = {
            state.pickerOpen.value = true
            pickers.files.launch(arrayOf("*/*"))
        }) { Text(stringResource(R.string.nexus_pick_files)) }
        RingTextButton(enabled = !state.localBusy.value, onClick = {
            state.pickerOpen.value = true
            pickers.folder.launch(null)
        }) { Text(stringResource(R.string.nexus_pick_folder)) }
    }
    state.localProgressText.value?.let { Text(it) }
    state.localMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    val pending = LocalModImportSelections.pendingState(state.libraryItem.appId).value
    if (pending != null) {
        Text(stringResource(R.string.nexus_local_selection, pending.source.displayName, pending.source.fileCount, StorageUtils.formatBinarySize(pending.source.sizeBytes)))
        Text(
            stringResource(R.string.nexus_local_space, StorageUtils.formatBinarySize(pending.estimatedRequiredBytes), StorageUtils.formatBinarySize(pending.availableBytes)),
            style = MaterialTheme.typography.bodySmall,
        )
        NoExtractOutlinedTextField(
            value = state.localName.value.ifEmpty { pending.modName },
            onValueChange = { state.localName.value = it },
            label = { Text(stringResource(R.string.nexus_mod_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        NoExtractOutlinedTextField(
            value = state.localVersion.value,
            onValueChange = { state.localVersion.value = it },
            label = { Text(stringResource(R.string.nexus_mod_version)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        RingButton(
            enabled = !state.localBusy.value,
            onClick = NexusModsDialogLambda16(
                pending, state.context, state.scope, state.localStatus, state.libraryItem, state.localBusy, state.localProgress, state.localError,
                state.localWarning, state.localPreview, state.localSelection, state.localLog,
                state.defaultDraft.value.takeIf { state.automaticPlacementContext.value?.defaultTargetIsProven == true },
                state.localName, state.localVersion, state.localUrl, state.localTag, state.localCategory, state.localEnabled, state.dao,
                state.localDone, state.localResult, state.localCount, state.gameRootDir, state.winePrefix,
            ),
        ) { Text(stringResource(R.string.nexus_import_local)) }
    }
    if (state.localBusy.value && state.localStatus.value == NexusDialogStatus.WORKING) {
        LinearProgressIndicator(progress = { state.localProgress.floatValue }, modifier = Modifier.fillMaxWidth())
        state.localLog.lastOrNull()?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
    state.localError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.localWarning.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.localPreview.value?.let { preview ->
        Text(stringResource(R.string.nexus_imported, preview.install.modName, state.localCount.value ?: 0))
        state.localResult.value?.let { Text(stringResource(R.string.nexus_applied_files, it.placed)) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RingButton(onClick = { state.selectForPlacement().invoke(preview.install) }) { Text(stringResource(R.string.nexus_place_files)) }
            val template = NexusModManager.lastPlacementForApp(state.libraryItem.appId)
            if (template.isNotEmpty() && state.localResult.value == null) {
                val apply = PendingApply(preview.install.installId, template.map { it.copy(recipeId = 0, installId = preview.install.installId) })
                RingTextButton(onClick = NexusModsDialogLambda1(
                    apply, state.localStatus, state.context, state.scope, state.templateDraft, state.localError, state.localBusy, state.localResult,
                    state.templateMessage, state.gameRootDir, state.winePrefix, state.dao, state.activeProfile.value ?: return@Row,
                    state.libraryItem, state.templateConfirm, state.templateShown, state.templateLoading, state.localCount, state.templateOverwrite, state.localDone,
                )) { Text(stringResource(R.string.nexus_use_last_placement)) }
            }
        }
        state.templateMessage.value?.let { Text(it) }
    }
}

/** A resolved collection: its mods to pick, the queue that imports them and its controls. */
@Composable
private fun CollectionSection(state: NexusModsDialogState, selection: PendingCollectionSelection) {
    val collection = selection.collection
    SectionTitle(stringResource(R.string.nexus_collection_title, collection.name, selection.mods.size))
    if (state.collectionPluginOrder.value != collection.manifestInfo.pluginOrder) state.collectionPluginOrder.value = collection.manifestInfo.pluginOrder
    val importable = selection.mods.filter { it.modFile != null }
    val queueByKey = state.collectionQueue.value.associateBy { it.key }
    val failedCount = state.collectionQueue.value.count { it.state.status == CollectionQueueStatus.FAILED }
    val lambda31 = NexusModsDialogLambda31(
        selection, state.pendingCollectionSelection, state.context, state.userInfo.value, state.scope, state.collectionLoading, state.collectionImportRunning,
        state.libraryItem, state.apiClient, state.collectionProgress, state.collectionError, state.collectionCache, state.dao, collection.reference.slug,
        collection.name, state.collectionQueue, state.collectionFraction, state.collectionStep, state.collectionLog, state.gameRootDir, state.winePrefix,
        state.defaultDraft.value, state.collectionTitle, state.collectionBody, state.collectionCount, state.collectionSize, emptyMap(), state.collectionVisible,
        state.collectionFolded, state.collectionReviewFilter, state.collectionSort, state.collectionSearch, state.collectionPage, state.collectionPageSize,
        state.collectionHover, state.collectionFocus, state.collectionExpanded, state.collectionChecked, state.collectionRetry,
    )
    val lambda32 = NexusModsDialogLambda32(
        state.collectionCache, selection, state.pendingCollectionSelection, state.context, state.userInfo.value, state.scope, state.collectionLoading,
        state.collectionImportRunning, state.libraryItem, state.apiClient, state.collectionProgress, state.collectionError, state.dao, collection.reference.slug,
        collection.name, state.collectionQueue, state.collectionFraction, state.collectionStep, state.collectionLog, state.gameRootDir, state.winePrefix,
        state.defaultDraft.value, state.collectionTitle, state.collectionBody, state.collectionCount, state.collectionSize, emptyMap(), state.collectionVisible,
        state.collectionFolded, state.collectionReviewFilter, state.collectionSort, state.collectionSearch, state.collectionPage, state.collectionPageSize,
        state.collectionHover, state.collectionFocus, state.collectionExpanded, state.collectionChecked, state.collectionRetry,
    )
    val running = state.collectionImportRunning.value
    WidthAware {
        CollectionFilterRowContent(CollectionDisplayFilter.entries, state.collectionFilter.value, state.collectionFilter)
    }
    WidthAware {
        CollectionSelectionBoxContent(
            onSelectAll = { state.collectionChecked.value = importable.map { it.key }.toSet() },
            controlsEnabled = !running,
            importable = importable.size,
            onClearSelection = { state.collectionChecked.value = emptySet() },
            selectedCount = state.collectionChecked.value.size,
            failedQueueCount = failedCount,
            onRetryFailed = lambda32,
        ).invoke(this)
    }
    val shown = selection.mods.filter { mod ->
        when (state.collectionFilter.value) {
            CollectionDisplayFilter.ALL -> true
            CollectionDisplayFilter.SELECTED -> mod.key in state.collectionChecked.value
            CollectionDisplayFilter.FAILED -> queueByKey[mod.key]?.state?.status == CollectionQueueStatus.FAILED || mod.error != null
            CollectionDisplayFilter.DONE -> queueByKey[mod.key]?.state?.status == CollectionQueueStatus.DONE
        }
    }
    shown.forEach { mod ->
        Column {
            CheckRow(mod.modInfo?.name ?: mod.file.modName, mod.key in state.collectionChecked.value) { checked ->
                if (mod.modFile != null) state.collectionChecked.value = if (checked) state.collectionChecked.value + mod.key else state.collectionChecked.value - mod.key
            }
            val line = queueByKey[mod.key]?.state?.statusText ?: mod.error ?: mod.modFile?.name.orEmpty()
            Text(line, style = MaterialTheme.typography.bodySmall)
        }
    }
    WidthAware {
        CollectionQueueControlsContent(
            controlsEnabled = !running,
            selectedCount = state.collectionChecked.value.size,
            onImportSelected = lambda31,
            paused = CollectionImportControls.isPaused(state.libraryItem.appId),
            cancelEnabled = running,
            onPauseAll = { CollectionImportControls.setPaused(state.libraryItem.appId, true) },
            onResumeAll = { CollectionImportControls.setPaused(state.libraryItem.appId, false) },
            onCancelAll = { CollectionImportControls.cancel(state.libraryItem.appId) },
        )
    }
    if (running) {
        LinearProgressIndicator(progress = { state.collectionFraction.floatValue }, modifier = Modifier.fillMaxWidth())
        Text("${state.collectionStep.value} ${state.collectionProgress.value}", style = MaterialTheme.typography.bodySmall)
    }
    state.collectionBody.value?.let { Text(it) }
}
