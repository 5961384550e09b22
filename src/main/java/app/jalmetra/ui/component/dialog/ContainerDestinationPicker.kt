package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModTargetResolver
import app.jalmetra.mods.ModTargetRootType
import app.jalmetra.mods.PlannedFileStatus
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.mods.WindowsPathIdentity
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.utils.ContainerFileImporter
import app.jalmetra.utils.FormatUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a folder or file of the destination browser has to do with the mods: the selected install's plan or deployed files. */
enum class DestinationOwnershipImpact {
    /** The selected install's plan places files here. */
    PLANNED,

    /** The selected install's deployed files lie here. */
    OWNED_BY_SELECTED,

    /** Other installs' deployed files lie here ([DestinationBrowserEntry.ownerInstallIds]). */
    OWNED_BY_OTHER,
}

/** The placement's destination picker for the draft at [index]: the container destination picker over the game's roots. */
@Composable
internal fun ContainerDestinationPickerDialog(state: NexusModsDialogState, index: Int) {
    val draft = state.recipeDrafts.getOrNull(index) ?: return
    val install = state.selectedInstall.value
    val start = remember {
        state.roots.firstOrNull { it.type.name == draft.targetRoot }
            ?.let { root -> root to ModTargetResolver.resolveWithin(root.dir, draft.targetRelativePath) }
    }
    val currentRootName = remember { mutableStateOf(start?.first?.type?.name) }
    val currentDir = remember { mutableStateOf(start?.second) }
    val selectedDestination = remember { mutableStateOf(start?.second) }
    val query = remember { mutableStateOf("") }
    val showHidden = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val browserEntries = remember { mutableStateOf(emptyList<DestinationBrowserEntry>()) }
    val currentRoot = state.roots.firstOrNull { it.type.name == currentRootName.value }
    val close = { state.destinationPickerIndex.value = null }
    LaunchedEffect(currentRoot, currentDir.value, selectedDestination.value, showHidden.value, query.value) {
        val dir = currentDir.value ?: return@LaunchedEffect
        loading.value = true
        browserEntries.value = withContext(Dispatchers.IO) {
            val plan = state.placementPlanPreview.value ?: ModInstallPlan(install?.installId.orEmpty(), emptyList())
            val manifests = NexusModsManifestCollector(state.context, state.libraryItem, state.installs).collect()
            runCatching {
                ContainerDestinationEntries(currentRoot, dir, plan, manifests, install?.installId, selectedDestination, showHidden, query)()
            }.getOrDefault(emptyList())
        }
        loading.value = false
    }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.9f)) {
            ContainerDestinationPickerContent(
                compactHeight = false,
                readOnly = false,
                roots = state.roots,
                currentRootName = currentRootName,
                currentDir = currentDir,
                selectedDestination = selectedDestination,
                installNamesById = state.installs.value.associate { it.installId to it.modName.ifBlank { it.fileName } },
                selectedInstallId = install?.installId.orEmpty(),
                currentRoot = currentRoot,
                query = query,
                showHidden = showHidden,
                newFolderName = newFolderName,
                showNewFolderDialog = showNewFolderDialog,
                loading = loading,
                browserEntries = browserEntries,
                onDismiss = close,
                onSelect = { picked ->
                    state.recipeDrafts[index] = picked
                    close()
                },
                currentDraft = draft,
            )()
        }
    }
    if (showNewFolderDialog.value) {
        // The new folder is only named here; the placement makes it when it places files in it.
        val name = newFolderName.value.trim()
        AlertDialog(
            onDismissRequest = { showNewFolderDialog.value = false },
            title = { Text(stringResource(R.string.container_files_new_folder)) },
            text = { NoExtractOutlinedTextField(value = newFolderName.value, onValueChange = { newFolderName.value = it }, singleLine = true) },
            confirmButton = {
                RingButton(enabled = name.isNotEmpty() && '/' !in name && name != "..", onClick = {
                    currentDir.value?.let { selectedDestination.value = File(it, name) }
                    showNewFolderDialog.value = false
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { RingTextButton(onClick = { showNewFolderDialog.value = false }) { DismissLabel() } },
        )
    }
}

/**
 * The entries of [dir] under [root]: its folders first, then its files, filtered by [searchQuery], with
 * a virtual entry for [manualDestinationName] (a folder not made yet), each with what the plan and the
 * deployed mods have in it.
 */
internal fun destinationBrowserEntries(
    dir: File,
    root: ResolvedModTargetRoot,
    plan: ModInstallPlan,
    ownershipManifests: List<Any?>,
    selectedInstallId: String?,
    showHiddenFiles: Boolean,
    searchQuery: String,
    manualDestinationName: String?,
): List<DestinationBrowserEntry> {
    val planned = plan.files.filter { it.status == PlannedFileStatus.PLACED && it.targetRoot == root.type.name }
        .mapNotNull { ModTargetResolver.resolveWithin(root.dir, it.targetRelativePath) }
        .map { WindowsPathIdentity.absoluteKey(it) }
    val owned = ownershipManifests.filterIsInstance<ModOwnershipManifest>().flatMap { manifest ->
        manifest.files.filter { it.active }.map { WindowsPathIdentity.absoluteKey(File(it.targetPath)) to manifest.installId }
    }
    fun under(key: String, prefix: String) = key == prefix || key.startsWith("$prefix/")
    val children = dir.listFiles().orEmpty().filter { showHiddenFiles || !it.name.startsWith(".") }
    val virtual = manualDestinationName?.takeIf { name -> children.none { it.name == name } }?.let { File(dir, it) }
    return (children + listOfNotNull(virtual))
        .filter { searchQuery.isBlank() || it.name.contains(searchQuery.trim(), ignoreCase = true) }
        .map { file ->
            val key = WindowsPathIdentity.absoluteKey(file)
            val owners = owned.filter { under(it.first, key) }.map { it.second }.toSet()
            val impacts = buildSet {
                if (planned.any { under(it, key) }) add(DestinationOwnershipImpact.PLANNED)
                if (selectedInstallId != null && selectedInstallId in owners) add(DestinationOwnershipImpact.OWNED_BY_SELECTED)
                if ((owners - setOfNotNull(selectedInstallId)).isNotEmpty()) add(DestinationOwnershipImpact.OWNED_BY_OTHER)
            }
            DestinationBrowserEntry(
                file = file,
                directory = file == virtual || file.isDirectory,
                sizeBytes = if (file.isFile) file.length() else 0L,
                modifiedAt = file.lastModified(),
                impacts = impacts,
                ownerInstallIds = owners,
                virtual = file == virtual,
            )
        }
        .sortedWith(compareBy<DestinationBrowserEntry>({ !it.directory }, { it.file.name.lowercase() }))
}

internal fun containerDestinationShowHidden(showHidden: MutableState<Boolean>): Boolean = showHidden.value

internal fun containerDestinationQuery(query: MutableState<String>): String = query.value

internal fun containerDestinationSelected(selectedDestination: MutableState<File?>): File? = selectedDestination.value

/** Opening a root from the root list: the picker's root action. */
internal fun containerDestinationClick(
    root: ResolvedModTargetRoot,
    currentRootName: MutableState<String?>,
    currentDir: MutableState<File?>,
    selectedDestination: MutableState<File?>,
    query: MutableState<String>,
): () -> Unit = SelectRootAction(root, currentRootName, currentDir, selectedDestination, query)

internal fun isInsideOrEqual(file: File, root: File): Boolean = ContainerFileImporter.ensureInside(root, file)

internal fun targetRootIcon(type: ModTargetRootType): ImageVector = when (type) {
    ModTargetRootType.GAME_DIR -> Icons.Filled.SportsEsports
    ModTargetRootType.DRIVE_C -> Icons.Filled.Storage
    ModTargetRootType.DOCUMENTS -> Icons.Filled.Description
    ModTargetRootType.CUSTOM_ABSOLUTE -> Icons.Filled.Folder
}

/** The root's segments down to [destination], each one opening its folder. */
@Composable
internal fun DestinationBreadcrumb(root: ResolvedModTargetRoot, destination: File, onNavigate: (File) -> Unit) {
    val segments = generateSequence(destination) { it.parentFile }.takeWhile { isInsideOrEqual(it, root.dir) }.toList().reversed()
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        segments.forEachIndexed { i, dir ->
            if (i > 0) Text(" / ", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                text = if (i == 0) root.label else dir.name,
                modifier = Modifier.ringClickable { onNavigate(dir) }.padding(4.dp),
                color = if (i == segments.lastIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
            )
        }
    }
}

/** The folder's filter, the hidden files switch and, unless [readOnly], the new folder button. */
@Composable
internal fun DestinationBrowserTools(
    compactHeight: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    showHidden: Boolean,
    onShowHiddenChange: (Boolean) -> Unit,
    readOnly: Boolean,
    onNewFolder: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (compactHeight) 2.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NoExtractOutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search)) },
        )
        Checkbox(checked = showHidden, onCheckedChange = onShowHiddenChange)
        Text(stringResource(R.string.nexus_show_hidden_files))
        if (!readOnly) {
            RingTextButton(onClick = onNewFolder) {
                Icon(Icons.Filled.CreateNewFolder, contentDescription = null)
                Text(stringResource(R.string.container_files_new_folder))
            }
        }
    }
}

/** One folder or file of the browser: a folder opens and becomes the destination; a file only shows. */
@Composable
internal fun BrowserEntryItem(
    entry: DestinationBrowserEntry,
    entries: List<DestinationBrowserEntry>,
    currentDir: MutableState<File?>,
    selectedDestination: MutableState<File?>,
    compactHeight: Boolean,
    query: MutableState<String>,
    installNamesById: Map<String, String>,
    selectedInstallId: String,
) {
    val selected = entry.file == selectedDestination.value
    val details = buildList {
        if (!entry.directory) add(FormatUtils.formatBytes(entry.sizeBytes))
        if (DestinationOwnershipImpact.PLANNED in entry.impacts) add(stringResource(R.string.nexus_destination_planned))
        if (DestinationOwnershipImpact.OWNED_BY_SELECTED in entry.impacts) add(stringResource(R.string.nexus_destination_owned_selected))
        val others = (entry.ownerInstallIds - selectedInstallId).map { installNamesById[it] ?: it }
        if (DestinationOwnershipImpact.OWNED_BY_OTHER in entry.impacts) add(stringResource(R.string.nexus_destination_owned_other, others.joinToString()))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ringClickable(enabled = entry.directory, onClick = SelectEntryAction(entry, currentDir, selectedDestination, query))
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surface.copy(alpha = 0f))
            .padding(horizontal = 20.dp, vertical = if (compactHeight) 6.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = when {
            entry.virtual -> Icons.Filled.CreateNewFolder
            entry.directory -> Icons.Filled.Folder
            else -> Icons.AutoMirrored.Filled.InsertDriveFile
        }
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f)) {
            Text(entry.file.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (details.isNotEmpty()) {
                Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
internal fun DismissLabel() = Text(stringResource(R.string.cancel))

@Composable
internal fun CloseLabel() = Text(stringResource(R.string.close))

@Composable
internal fun SelectLabel() = Text(stringResource(R.string.nexus_use_this_folder))
