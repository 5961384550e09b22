package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.FomodUserSelection
import app.jalmetra.mods.GenericOptionChoice
import app.jalmetra.mods.ModPlacementSources
import app.jalmetra.mods.ModReconfigurationDiff
import app.jalmetra.mods.PlannedFileStatus
import app.jalmetra.mods.WindowsPathIdentity
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import java.io.File
import kotlinx.coroutines.delay

/** The folders at the top of the archive (or the archive itself), offered as placement sources. */
private fun sourceChoices(state: NexusModsDialogState): List<GenericOptionChoice> =
    state.archiveEntries.value.filter { it.directory && '/' !in it.path }.map { GenericOptionChoice(it.path) }
        .ifEmpty { if (state.archiveEntries.value.isEmpty()) emptyList() else listOf(GenericOptionChoice("")) }

private fun layoutModel(draft: RecipeDraft, entries: Set<String>): PlacementLayoutModel {
    val sources = ModPlacementSources.decode(draft.sourceSubpath).filter { it.isNotEmpty() && it !in entries }
    val names = sources.map { it.substringAfterLast('/') }
    val example = listOf(draft.targetRelativePath.trim('/'), if (draft.includeSourceDirectory) names.firstOrNull().orEmpty() else "", "…")
        .filter { it.isNotEmpty() }.joinToString("/")
    return PlacementLayoutModel(
        visible = true,
        editable = sources.isNotEmpty(),
        selectedNames = names,
        multipleFolders = names.size > 1,
        resultExample = example,
        duplicateFolderWarning = draft.includeSourceDirectory && names.any { draft.targetRelativePath.trim('/').endsWith(it, ignoreCase = true) },
    )
}

/** Placement: which mod, how its files are placed (automatic, FOMOD, by hand), the plan, and apply. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun NexusModsPlacementTab(state: NexusModsDialogState) {
    val install = state.selectedInstall.value
    if (install == null) {
        SectionTitle(stringResource(R.string.nexus_choose_mod_to_place))
        val select = state.selectForPlacement()
        state.installs.value.filter { it.canPlaceFiles() }.forEach { candidate ->
            Text(candidate.modName, modifier = Modifier.fillMaxWidth().ringClickable { select(candidate) }.padding(8.dp))
        }
        if (state.installs.value.none { it.canPlaceFiles() }) Text(stringResource(R.string.nexus_no_mods))
        return
    }
    Row {
        SectionTitle(install.modName)
        RingTextButton(onClick = { state.selectedInstall.value = null }) { Text(stringResource(R.string.nexus_choose_another)) }
    }
    if (!state.configurationDraftLoaded.value) {
        Text(stringResource(R.string.nexus_loading))
        return
    }
    val choice = state.placementChoice.value?.let { runCatching { PlacementChoice.valueOf(it) }.getOrNull() } ?: PlacementChoice.AUTOMATIC
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PlacementChoiceButton(stringResource(R.string.nexus_placement_automatic), choice == PlacementChoice.AUTOMATIC, { state.placementChoice.value = PlacementChoice.AUTOMATIC.name })
        if (state.selectedFomodInstaller.value != null) {
            PlacementChoiceButton(stringResource(R.string.nexus_fomod_installer), choice == PlacementChoice.FOMOD, { state.placementChoice.value = PlacementChoice.FOMOD.name })
        }
        PlacementChoiceButton(stringResource(R.string.nexus_custom_placement), choice == PlacementChoice.CUSTOM, { state.placementChoice.value = PlacementChoice.CUSTOM.name })
    }
    val entryPaths = state.archiveEntries.value.filterNot { it.directory }.map { it.path }
    when (choice) {
        PlacementChoice.AUTOMATIC -> state.automaticPlacementResult.value?.let { result ->
            result.candidates.forEach { candidate ->
                Column {
                    PlacementChoiceButton(
                        "${candidate.label} (${candidate.score})", candidate.id == result.recommended?.id,
                        { state.automaticPlacementResult.value = result.copy(recommended = candidate) },
                    )
                    candidate.evidence.forEach { Text(it.message, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 48.dp)) }
                }
            }
            if (result.recommended?.plan?.riskyRootApprovalRequired == true) {
                PlacementSectionRiskyApprovalLambda({ approved ->
                    state.riskyAutomaticPlanApproved.value = approved
                    state.automaticPlacementResult.value = planAutomaticPlacement(
                        state.libraryItem, state.archiveEntries, state.automaticOptionSelections, state.automaticPlacementContext, state.riskyAutomaticPlanApproved,
                    ).let { fresh -> fresh.copy(recommended = fresh.candidates.firstOrNull { it.id == result.recommended.id } ?: fresh.recommended) }
                }, state.riskyAutomaticPlanApproved.value).invoke()
            }
        }
        PlacementChoice.FOMOD -> {
            RingTextButton(onClick = {
                val installer = state.selectedFomodInstaller.value ?: return@RingTextButton
                state.fomodSelectedByGroup.clear()
                state.fomodSelectedByGroup.putAll(state.fomodSelectionDraft.value?.selectedByGroup ?: installer.defaultSelection())
                state.pendingFomodResult.value = null
                state.showFomodWizard.value = true
            }) { Text(stringResource(R.string.nexus_open_installer)) }
            state.reviewedPlacementPlan.value?.let { Text(stringResource(R.string.nexus_fomod_result, state.recipeDrafts.size, it.files.count { f -> f.status == PlannedFileStatus.PLACED })) }
        }
        PlacementChoice.CUSTOM -> {
            val rootNames = state.roots.map { it.type.name }
            val sources = sourceChoices(state)
            state.recipeDrafts.toList().forEachIndexed { index, draft ->
                val showSource = remember(index) { mutableStateOf(false) }
                val showDestination = remember(index) { mutableStateOf(false) }
                LaunchedEffect(showSource.value) { if (showSource.value) state.sourcePickerIndex.value = index.also { showSource.value = false } }
                LaunchedEffect(showDestination.value) { if (showDestination.value) state.destinationPickerIndex.value = index.also { showDestination.value = false } }
                PlacementDraftEditorContent(
                    draft, showSource, rootNames, showDestination, layoutModel(draft, entryPaths.toSet()), state.showAdvanced.value,
                    { updated -> if (index < state.recipeDrafts.size) state.recipeDrafts[index] = updated }, state.showManualPaths, entryPaths, index,
                    state.recipeDrafts.size > 1, { state.recipeDrafts.removeAt(index) },
                    AutomaticPlacementPlanner.inferIncludeSourceDirectory(ModPlacementSources.decode(draft.sourceSubpath).filter { it.isNotEmpty() }, entryPaths, draft.targetRelativePath),
                )
            }
            RingTextButton(onClick = { state.showAdvanced.value = !state.showAdvanced.value }) { PlacementSectionAdvancedLabelLambda(state.showAdvanced).invoke(this) }
            WidthAware {
                PlacementSectionCustomLayoutLambda(
                    PlacementChoice.CUSTOM, { state.recipeDrafts += state.defaultDraft.value }, sources,
                    state.recipeDrafts.all { it.targetRoot in rootNames || it.targetRoot == "CUSTOM_ABSOLUTE" }, state.modApplyInProgress.value, saveAndApplyAction(state),
                ).invoke(this)
            }
        }
    }
    PlanPreviewSection(state, choice)
}

internal fun saveAndApplyAction(state: NexusModsDialogState): () -> Unit {
    val profile = state.activeProfile.value ?: return {}
    return NexusModsDialogSaveAndApplyAction(
        state.context, state.recipeDrafts, state.scope, state.selectedInstall, state.roots, state.placementChoice, state.automaticPlacementResult,
        state.placementPlanPreview, state.reviewedPlacementPlan, state.selectedFomodInstaller, state.modApplyInProgress, state.diagnosticsPaused,
        state.placementApplyStatusMessage, state.loadingMessage, state.libraryItem, state.gameRootDir, state.winePrefix, state.riskyAutomaticPlanApproved,
        state.dao, state.pendingApply, profile, state.selectedOwnership, state.selectedPreviousOwnership, state.placementApplyFailure,
        state.lastPlacementDrafts, state.placementNeededInstallIds,
    )
}

/** The plan that the placement gives, its review and the apply button; the draft is kept while it is edited. */
@Composable
private fun PlanPreviewSection(state: NexusModsDialogState, choice: PlacementChoice) {
    val install = state.selectedInstall.value ?: return
    val drafts = state.recipeDrafts.toList()
    LaunchedEffect(install.installId, drafts, choice, state.automaticPlacementResult.value, state.reviewedPlacementPlan.value) {
        state.placementPlanPreview.value = when (choice) {
            PlacementChoice.AUTOMATIC -> state.automaticPlacementResult.value?.recommended?.plan
            PlacementChoice.FOMOD -> state.reviewedPlacementPlan.value
            PlacementChoice.CUSTOM -> NexusModsPreviewPlanLoader(install, drafts.map { it.toRecipe(install.installId) }, state.gameRootDir, state.winePrefix).load()
        }
        delay(500)
        NexusModsDraftSaver(
            drafts, state.context, install, choice.name, state.automaticOptionSelections.value, state.riskyAutomaticPlanApproved.value,
            state.fomodSelectionDraft.value?.selectedByGroup.orEmpty(),
        ).save()
    }
    val plan = state.placementPlanPreview.value
    if (plan != null) {
        val placed = plan.files.count { it.status == PlannedFileStatus.PLACED }
        Text(stringResource(R.string.nexus_plan_summary, placed, plan.files.size))
        val rowsLoading = remember(plan) { mutableStateOf(false) }
        val rows = remember(plan) { mutableStateOf<List<*>>(emptyList<Any>()) }
        RingTextButton(onClick = { state.showReview.value = true }) { with(PlacementPlanReviewFilesCount(plan, rowsLoading, rows)) { Content() } }
        if (plan.unresolvedCount > 0) {
            RingTextButton(onClick = { state.placementChoice.value = PlacementChoice.CUSTOM.name }) { with(PlacementPlanReviewResolveLabel(plan.unresolvedCount)) { Content() } }
        }
        val ambiguous = remember(plan) { mutableStateOf<List<String>>(emptyList()) }
        LaunchedEffect(plan) { ambiguous.value = inspectAmbiguousTargets(plan, state.roots.map { it.dir }) }
        ambiguous.value.take(3).forEach { Text(stringResource(R.string.nexus_ambiguous_target, it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        val shared = remember(plan) { mutableStateOf(0) }
        LaunchedEffect(plan) {
            val keys = plan.files.map { "${it.targetRoot}/${it.targetRelativePath}".lowercase() }.toSet()
            shared.value = NexusModsManifestCollector(state.context, state.libraryItem, state.installs).collect()
                .filter { it.installId != install.installId }
                .sumOf { manifest -> manifest.files.count { owned -> keys.any { key -> WindowsPathIdentity.absoluteKey(File(owned.targetPath)).endsWith(key.substringAfter('/')) } } }
        }
        if (shared.value > 0) Text(stringResource(R.string.nexus_shared_targets, shared.value), style = MaterialTheme.typography.bodySmall)
    }
    if (choice != PlacementChoice.CUSTOM) {
        RingButton(enabled = plan?.isComplete == true && !state.modApplyInProgress.value, onClick = saveAndApplyAction(state)) { Text(stringResource(R.string.apply)) }
    }
    state.placementApplyStatusMessage.value?.let { Text(it) }
    state.placementApplyFailure.value?.let { failure ->
        failure.errors.entries.take(5).forEach { (target, error) -> Text("$target: $error", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
    }
}

/** The pickers and confirmations the placement opens over the dialog. */
@Composable
internal fun NexusModsPlacementDialogs(state: NexusModsDialogState) {
    state.sourcePickerIndex.value?.let { index -> SourcePickerDialog(state, index) }
    state.destinationPickerIndex.value?.let { index -> DestinationPickerDialog(state, index) }
    val install = state.selectedInstall.value
    val installer = state.selectedFomodInstaller.value
    if (state.showFomodWizard.value && install != null && installer != null) {
        val game = app.jalmetra.mods.BethesdaPluginManager.detectGame(state.libraryItem.name)
        Dialog(onDismissRequest = { state.showFomodWizard.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            FomodWizardDialogSurface(
                installer, state.fomodSelectedByGroup, installer.invalidGroups(state.fomodSelectedByGroup),
                installer.flags(state.fomodSelectedByGroup.values.flatten().toSet()).mapValues { it.value.equals("On", ignoreCase = true) },
                state.fomodEnvironment.value ?: app.jalmetra.mods.FomodEnvironmentSnapshot(),
                state.defaultDraft.value.copy(targetRelativePath = game?.dataDirName ?: state.defaultDraft.value.targetRelativePath),
                install.installId, File(install.extractedPath), installer.steps.indices.map { "${it + 1}" }, state.pendingFomodResult,
                state.fomodGenerating, state.fomodError, state.fomodPreviewImage, state.scope,
            ) {
                state.showFomodWizard.value = false
                state.pendingFomodResult.value?.let { result ->
                    state.recipeDrafts.clear()
                    state.recipeDrafts += result.drafts
                    state.reviewedPlacementPlan.value = result.plan
                    state.fomodSelectionDraft.value = FomodUserSelection(state.fomodSelectedByGroup.toMap())
                    state.placementChoice.value = (if (result.unresolvedCount > 0) PlacementChoice.CUSTOM else PlacementChoice.FOMOD).name
                }
            }
        }
    }
    if (state.showReview.value && install != null) ReviewDialog(state)
    state.pendingApply.value?.let { pending ->
        AlertDialog(
            onDismissRequest = { state.pendingApply.value = null },
            title = { Text(stringResource(R.string.nexus_replace_files_title)) },
            text = { Text(stringResource(R.string.nexus_replace_files, pending.conflicts.size)) },
            confirmButton = { RingButton(onClick = saveAndApplyAction(state)) { Text(stringResource(R.string.nexus_replace)) } },
            dismissButton = { RingTextButton(onClick = { state.pendingApply.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Picks the archive folders (or files) a draft takes, browsing the archive. */
@Composable
private fun SourcePickerDialog(state: NexusModsDialogState, index: Int) {
    val currentPath = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    fun finish(sources: List<String>) {
        state.recipeDrafts.getOrNull(index)?.let { draft ->
            state.recipeDrafts[index] = draft.copy(
                sourceSubpath = ModPlacementSources.encode(sources),
                includeSourceDirectory = AutomaticPlacementPlanner.inferIncludeSourceDirectory(
                    sources.filter { it.isNotEmpty() }, state.archiveEntries.value.filterNot { it.directory }.map { it.path }, draft.targetRelativePath,
                ),
            )
        }
        state.sourcePickerIndex.value = null
    }
    val items = state.archiveEntries.value.filter { parentArchivePath(it.path) == currentPath.value }
        .map { ArchiveBrowserItem(it.path.substringAfterLast('/'), it.path, it.directory, it.sizeBytes) }
        .sortedWith(compareBy<ArchiveBrowserItem>({ !it.directory }, { it.name.lowercase() }))
    Dialog(onDismissRequest = { state.sourcePickerIndex.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.9f)) {
            Column {
                Text(stringResource(R.string.nexus_source_folder_label), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(16.dp))
                FlowRowOfChoices(sourceChoices(state)) { finish(listOf(it.sourceDirectory)) }
                if (currentPath.value.isNotBlank()) ArchiveBrowserPathRow(currentPath, stringResource(R.string.nexus_use_all_files))
                val content = ArchiveBrowserItemContent(items, true, selected, currentPath) { finish(listOf(it.path)) }
                LazyColumn(Modifier.weight(1f)) {
                    items(
                        count = items.size,
                        key = ArchiveBrowserItemKey({ (it as ArchiveBrowserItem).path }, items),
                        contentType = ArchiveBrowserItemContentType({ ArchiveBrowserItemsDefault(it as ArchiveBrowserItem) }, items),
                    ) { content(this, it) }
                }
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ThemedOutlinedButton(colors = PluviaTheme.outlinedButtonColors(), onClick = { finish(listOf(currentPath.value)) }) { ThemedOutlinedLabel(currentPath) }
                    if (selected.value.isNotEmpty()) {
                        RingButton(onClick = { finish(selected.value.toList()) }) { Text(stringResource(R.string.nexus_use_selected, selected.value.size)) }
                    } else {
                        RingButton(onClick = { finish(listOf(currentPath.value)) }) { RingButtonLabel(currentPath) }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowOfChoices(choices: List<GenericOptionChoice>, onPick: (GenericOptionChoice) -> Unit) {
    if (choices.size < 2) return
    FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        choices.forEach { choice -> RingTextButton(onClick = { onPick(choice) }) { with(PlacementSectionSourceButtonText(choice)) { Content() } } }
    }
}

/** Picks a draft's destination: a root of the game, then a folder in it. */
@Composable
private fun DestinationPickerDialog(state: NexusModsDialogState, index: Int) {
    val draft = state.recipeDrafts.getOrNull(index) ?: return
    val root = remember { mutableStateOf(state.roots.firstOrNull { it.type.name == draft.targetRoot } ?: state.roots.firstOrNull()) }
    val path = remember { mutableStateOf(draft.targetRelativePath.trim('/')) }
    Dialog(onDismissRequest = { state.destinationPickerIndex.value = null }) {
        ThemedDialogSurface {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.nexus_choose_game_container_location), style = MaterialTheme.typography.titleMedium)
                state.roots.forEach { candidate ->
                    PlacementChoiceButton(candidate.label, candidate == root.value, {
                        root.value = candidate
                        path.value = ""
                    })
                }
                val dir = root.value?.let { File(it.dir, path.value) }
                Text(listOf(root.value?.label.orEmpty(), path.value).filter { it.isNotEmpty() }.joinToString("/"), style = MaterialTheme.typography.bodySmall)
                if (path.value.isNotEmpty()) Text("..", Modifier.fillMaxWidth().ringClickable { path.value = path.value.substringBeforeLast('/', "") }.padding(6.dp))
                dir?.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().sortedBy { it.name.lowercase() }.take(200).forEach { child ->
                    Text(child.name, Modifier.fillMaxWidth().ringClickable { path.value = listOf(path.value, child.name).filter { it.isNotEmpty() }.joinToString("/") }.padding(6.dp))
                }
                if (dir != null && dir.listFiles { f -> f.isDirectory }.isNullOrEmpty()) Text(stringResource(R.string.nexus_destination_folder_empty), style = MaterialTheme.typography.bodySmall)
                RingButton(enabled = root.value != null, onClick = {
                    state.recipeDrafts[index] = draft.copy(targetRoot = root.value!!.type.name, targetRelativePath = path.value)
                    state.destinationPickerIndex.value = null
                }) { Text(stringResource(R.string.nexus_use_this_folder)) }
            }
        }
    }
}

/** Every file of the plan by category, with where it goes and why. */
@Composable
private fun ReviewDialog(state: NexusModsDialogState) {
    val install = state.selectedInstall.value ?: return
    val plan = state.placementPlanPreview.value ?: return
    val rows = remember(plan) { mutableStateOf<List<PlacementReviewRow>>(emptyList()) }
    val showWhy = remember { mutableStateOf(false) }
    val staleReason = stringResource(R.string.nexus_stale_placement)
    LaunchedEffect(plan) {
        rows.value = PlacementPlanReviewRowsTask(plan, ModReconfigurationDiff(state.selectedOwnership.value?.reviewedPlan), listOf(File(install.extractedPath)), staleReason).review()
        PlacementSectionInspectTask(plan, state.roots.map { it.dir }).inspect()
    }
    Dialog(onDismissRequest = { state.showReview.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.9f)) {
            Column {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    RingTextButton(onClick = { showWhy.value = !showWhy.value }) { with(PlacementPlanReviewWhyLabel(showWhy)) { Content() } }
                    RingTextButton(onClick = { state.showReview.value = false }) { Text(stringResource(R.string.close)) }
                }
                val visible = rows.value.map { if (showWhy.value) it else it.copy(reason = "") }
                LazyColumn(Modifier.weight(1f)) {
                    PlacementReviewCategory.entries.forEach { category ->
                        val groupRows = visible.filter { it.category == category }
                        if (groupRows.isEmpty()) return@forEach
                        item(key = category.name) { PlacementGroupItem(category, groupRows).invoke(this) }
                        val content = PlacementItemContent(groupRows) { state.showReview.value = false }
                        items(count = groupRows.size, key = PlacementItemKey({ i, row -> "${category.name}:$i:${row.source}" }, groupRows), contentType = PlacementItemType(groupRows)) {
                            content(this, it)
                        }
                    }
                }
            }
        }
    }
}
