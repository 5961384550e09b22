package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfilePreview
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.RingCheckbox
import app.jalmetra.ui.component.RingFilledTonalButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One profile of the library with what it holds; built-ins can be applied and shared but not changed. */
data class ProfileLibraryEntry(
    val profile: ControlsProfile,
    val preview: ControlProfilePreview,
    val builtIn: Boolean,
)

/** A physical button and the binding a profile gives it, as the preview lists them. */
data class PhysicalButtonBindingEntity(val button: String, val binding: String)

/** One slot of a profile's radial menu and its binding, as the preview lists them. */
data class RadialMenuBindingEntity(val menu: String, val slot: Int, val binding: String)

internal fun sectionLabel(section: ControlProfileSection) = when (section) {
    ControlProfileSection.ON_SCREEN -> "On-screen controls"
    ControlProfileSection.PHYSICAL -> "Physical controller"
    ControlProfileSection.RADIAL -> "Radial menus"
}

/** A name safe in a file name: letters, digits, spaces, dashes and underscores. */
internal fun String.safeExportName(): String = replace(Regex("[^A-Za-z0-9 _-]"), "_").trim().ifEmpty { "controls" }

/**
 * Runs [io] off the main thread with [loading] set meanwhile, then hands its result to
 * [onSuccess]; a failure shows its message through [failureMessage] instead.
 */
internal fun <T> runIo(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    failureMessage: MutableState<String?>,
    io: () -> T,
    onSuccess: (T) -> Unit,
) {
    scope.launch {
        loading.value = true
        val result = runCatching { withContext(Dispatchers.IO) { io() } }
        loading.value = false
        result.onSuccess(onSuccess).onFailure { failureMessage.value = it.message ?: context.getString(R.string.control_profile_failed) }
    }
}

internal fun success(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch { snackbarHostState.showSnackbar(message) }
}

/**
 * Reloads the library and which profiles the container's sections came from; then scrolls to the
 * newest profile ([selectIdentity], after one is made) or to the first applied one ([jumpToApplied]).
 */
internal fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    manager: InputControlsManager,
    context: Context,
    container: Container,
    libraryListState: LazyListState,
    entries: MutableState<List<ProfileLibraryEntry>>,
    appliedSources: MutableState<Set<String>>,
    failureMessage: MutableState<String?>,
    selectIdentity: Boolean = false,
    jumpToApplied: Boolean = false,
) {
    runIo(scope, loading, context, failureMessage, io = {
        ControlProfileService.library(manager).map { ProfileLibraryEntry(it, ControlProfilePreview.of(it.toJSON()), it.sourceKey.startsWith("builtin:")) } to
            ControlProfileService.appliedSources(container).values.toSet()
    }) { (list, applied) ->
        entries.value = list
        appliedSources.value = applied
        val target = when {
            selectIdentity -> list.indices.maxByOrNull { list[it].profile.id } ?: -1
            jumpToApplied -> list.indexOfFirst { it.profile.id.toString() in applied || it.profile.sourceKey in applied }
            else -> -1
        }
        if (target >= 0) scope.launch { libraryListState.animateScrollToItem(target) }
    }
}

/** Clears the create form and opens it. */
internal fun openCreate(
    createName: MutableState<String>,
    createFromCurrent: MutableState<Boolean>,
    createSections: MutableState<Set<ControlProfileSection>>,
    createDialog: MutableState<Boolean>,
) {
    createName.value = ""
    createFromCurrent.value = false
    createSections.value = ControlProfileSection.entries.toSet()
    createDialog.value = true
}

@Composable
internal fun ControlProfileLibraryDialogTitle(createDialog: MutableState<Boolean>) =
    Text(if (createDialog.value) stringResource(R.string.control_profile_create) else stringResource(R.string.control_profile_library))

/** Back from the create form, close from the library. */
@Composable
internal fun ControlProfileLibraryDialogIconContent(createDialog: MutableState<Boolean>) =
    if (createDialog.value) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
    } else {
        Icon(Icons.Filled.Close, stringResource(R.string.close))
    }

@Composable
internal fun EmptyLibraryItem() =
    Text("No profiles yet. Create one or import a profile file.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)

/** A profile's card: its name, what it holds, and its actions; the applied one wears the selection ring. */
@Composable
internal fun ProfileLibraryItem(
    item: ProfileLibraryEntry,
    loading: Boolean,
    applied: Boolean,
    onApply: () -> Unit,
    onPreview: () -> Unit,
    onEditSections: () -> Unit,
    onRename: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Card(modifier = Modifier.fillMaxWidth().scSelectionRing(applied, shape), shape = shape) {
        Column(Modifier.padding(12.dp)) {
            Text(item.profile.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                listOfNotNull(if (item.builtIn) "Built-in" else null, if (applied) "Applied" else null).plus(item.preview.sections.map(::sectionLabel)).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                RingTextButton(onClick = onApply, enabled = !loading) { Text(stringResource(R.string.gamepad_panel_apply)) }
                RingTextButton(onClick = onPreview, enabled = !loading) { Text("Preview") }
                RingTextButton(onClick = onEditSections, enabled = !loading) { Text("Sections…") }
                RingTextButton(onClick = onExport, enabled = !loading) { Text(stringResource(R.string.control_profile_export)) }
                if (!item.builtIn) {
                    RingTextButton(onClick = onRename, enabled = !loading) { Text("Rename") }
                    RingTextButton(onClick = onDelete, enabled = !loading) { Text("Delete") }
                }
            }
        }
    }
}

/** The create form: the name, whether to start from scratch or from the current controls, and which sections to take. */
@Composable
internal fun CreateControlProfileScreen(
    name: String,
    fromCurrent: Boolean,
    sections: Set<ControlProfileSection>,
    isLoading: Boolean,
    onNameChange: (String) -> Unit,
    onFromCurrentChange: (Boolean) -> Unit,
    onToggleSection: (ControlProfileSection, Boolean) -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier, contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { CreateControlProfileScreenNameField(name, onNameChange) }
        item { CreateControlProfileScreenSourceItem(fromCurrent, onFromCurrentChange) }
        item {
            ListItem(
                headlineContent = { Text("Copy the current controls") },
                supportingContent = { Text("Start from what this game uses now") },
                leadingContent = { CreateControlProfileScreenFromCurrentRadio(fromCurrent) },
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).ringClickable(shape = RoundedCornerShape(8.dp)) { onFromCurrentChange(true) },
            )
        }
        if (fromCurrent) {
            ControlProfileSection.entries.forEach { section ->
                item {
                    Row(Modifier.fillMaxWidth().ringClickable { onToggleSection(section, section !in sections) }, verticalAlignment = Alignment.CenterVertically) {
                        RingCheckbox(checked = section in sections, onCheckedChange = null)
                        Text(sectionLabel(section))
                    }
                }
            }
        }
        item {
            RingFilledTonalButton(onClick = onCreate, enabled = name.isNotBlank() && !isLoading, colors = PluviaTheme.tonalButtonColors()) {
                Text(stringResource(R.string.control_profile_create))
            }
        }
    }
}

/** The sections of a profile's preview, each opened or closed by a tap on its title. */
@Composable
internal fun ControlProfilePreviewBoxContent(
    action: ProfilePreviewAction,
    expandedSections: MutableState<Set<String>>,
    screenSize: String,
    physicalBindings: List<PhysicalButtonBindingEntity>,
    radialBindings: List<RadialMenuBindingEntity>,
) {
    val preview = action.preview
    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        preview.sections.forEach { section ->
            val open = section.name in expandedSections.value
            item(key = section.name) {
                Text(
                    (if (open) "▾ " else "▸ ") + sectionLabel(section),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.fillMaxWidth().ringClickable {
                        expandedSections.value = if (open) expandedSections.value - section.name else expandedSections.value + section.name
                    }.padding(8.dp),
                )
            }
            if (open) {
                val lines = when (section) {
                    ControlProfileSection.ON_SCREEN -> listOf("${preview.elementTypes.size} controls, laid out for $screenSize") +
                        preview.elementTypes.groupingBy { it }.eachCount().map { (type, n) -> "$n × ${type.lowercase().replace('_', ' ')}" }
                    ControlProfileSection.PHYSICAL -> preview.stickTuning.map { "${it.first}: ${it.second}" } + physicalBindings.map { "${it.button} → ${it.binding}" }
                    ControlProfileSection.RADIAL -> radialBindings.map { "${it.menu} ${it.slot + 1}: ${it.binding}" }
                }
                lines.forEachIndexed { i, line -> item(key = "${section.name}-$i") { Text(line, Modifier.padding(start = 24.dp), style = MaterialTheme.typography.bodySmall) } }
            }
        }
    }
}

/** Shows [action]'s profile before it is applied, imported or shared. */
@Composable
internal fun ControlProfilePreviewDialog(action: ProfilePreviewAction, screenSize: String, onDismiss: () -> Unit) {
    val expandedSections = remember(action) { mutableStateOf(action.preview.sections.map { it.name }.toSet()) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.9f), shape = MaterialTheme.shapes.large) {
            ControlProfilePreviewDialogContent(
                action = action,
                onDismiss = onDismiss,
                expandedSections = expandedSections,
                screenSize = screenSize,
                physicalBindings = action.preview.physicalBindings.map { PhysicalButtonBindingEntity(it.first, it.second) },
                radialBindings = action.preview.radialMenus.flatMap { (menu, slots) -> slots.mapIndexed { i, b -> RadialMenuBindingEntity(menu, i, b) } },
                onConfirm = action.onConfirm,
            )
        }
    }
}

/** Picks which of a profile's sections a [SectionAction] takes; every one starts ticked. */
@Composable
internal fun SectionPickerDialog(action: SectionAction, onDismiss: () -> Unit) {
    val selected = remember(action) { mutableStateOf(action.selected) }
    ScPageDialog(action.title, onDismiss, onApply = {
        onDismiss()
        action.onConfirm(selected.value)
    }) {
        action.available.forEach { section ->
            val on = section in selected.value
            Row(Modifier.fillMaxWidth().ringClickable { selected.value = if (on) selected.value - section else selected.value + section }, verticalAlignment = Alignment.CenterVertically) {
                RingCheckbox(checked = on, onCheckedChange = null)
                Text(sectionLabel(section))
            }
        }
    }
}

/**
 * The library of on-screen control profiles for [container]: built-in and user profiles, each
 * applied whole or by chosen sections to the container's own profile (which keeps the other
 * sections), previewed, renamed, deleted or exported to a file; import reads a profile file and
 * create makes a new profile. [onProfileApplied] gets the container's profile after each apply.
 */
@Composable
fun ControlProfileLibraryDialog(container: Container, onDismiss: () -> Unit, onProfileApplied: (ControlsProfile) -> Unit = {}) {
    val context = LocalContext.current
    val manager = remember { InputControlsManager(context) }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val entries = remember { mutableStateOf(emptyList<ProfileLibraryEntry>()) }
    val appliedSources = remember { mutableStateOf(emptySet<String>()) }
    val libraryListState = rememberLazyListState()
    val createDialog = remember { mutableStateOf(false) }
    val createName = remember { mutableStateOf("") }
    val createFromCurrent = remember { mutableStateOf(false) }
    val createSections = remember { mutableStateOf(ControlProfileSection.entries.toSet()) }
    val failureMessage = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val previewAction = remember { mutableStateOf<ProfileLibraryEntry?>(null) }
    val sectionAction = remember { mutableStateOf<ProfileLibraryEntry?>(null) }
    val renameProfile = remember { mutableStateOf<ProfileLibraryEntry?>(null) }
    val pendingExport = remember { mutableStateOf<ProfileLibraryEntry?>(null) }
    val deleteProfile = remember { mutableStateOf<ProfileLibraryEntry?>(null) }
    val importPreview = remember { mutableStateOf<ProfilePreviewAction?>(null) }
    val reload = { refresh(scope, loading, manager, context, container, libraryListState, entries, appliedSources, failureMessage) }
    LaunchedEffect(container) { reload() }

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gzip")) { uri ->
        val entry = pendingExport.value
        pendingExport.value = null
        if (uri != null && entry != null) {
            runIo(scope, loading, context, failureMessage, io = {
                context.contentResolver.openOutputStream(uri)!!.use { it.write(ControlProfileService.export(entry.profile)) }
            }) { success(scope, snackbarHostState, "Exported \"${entry.profile.displayName}\"") }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runIo(scope, loading, context, failureMessage, io = {
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            ControlProfileService.parseImport(bytes) ?: error("This file holds no controls profile")
        }) { data ->
            importPreview.value = ProfilePreviewAction.Import(ControlProfilePreview.of(data), context.getString(R.string.gamepad_panel_import)) {
                importPreview.value = null
                runIo(scope, loading, context, failureMessage, io = { ControlProfileService.import(manager, data) }) {
                    refresh(scope, loading, manager, context, container, libraryListState, entries, appliedSources, failureMessage, selectIdentity = true)
                    success(scope, snackbarHostState, "Imported \"${it.displayName}\"")
                }
            }
        }
    }
    val appliedHandler = ProfileAppliedHandler(
        onProfileApplied, context, scope, loading, manager, container, libraryListState, entries, appliedSources, failureMessage, snackbarHostState,
    )

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { ControlProfileLibraryDialogTopBar(createDialog, onDismiss, importLauncher, loading, createName, createFromCurrent, createSections)() },
            snackbarHost = { ControlProfileLibrarySnackbar(snackbarHostState)() },
        ) { padding ->
            ProfileLibraryContent(
                loading, scope, context, container, manager, onProfileApplied, entries, appliedSources, libraryListState, entries.value,
                exportLauncher, createDialog, createName, createFromCurrent, createSections, failureMessage, snackbarHostState,
                previewAction, sectionAction, renameProfile, pendingExport, deleteProfile,
            )(padding)
        }
    }

    previewAction.value?.let { entry ->
        ControlProfilePreviewDialog(
            ProfilePreviewAction.Apply(entry.preview, context.getString(R.string.gamepad_panel_apply)) {
                previewAction.value = null
                runIo(scope, loading, context, failureMessage, io = { ControlProfileService.apply(context, container, manager, entry.profile) }, onSuccess = appliedHandler)
            },
            container.screenSize,
            onDismiss = { previewAction.value = null },
        )
    }
    importPreview.value?.let { ControlProfilePreviewDialog(it, container.screenSize, onDismiss = { importPreview.value = null }) }
    sectionAction.value?.let { entry ->
        SectionPickerDialog(
            SectionAction(
                title = entry.profile.displayName,
                available = entry.preview.sections,
                confirmLabel = context.getString(R.string.gamepad_panel_apply),
                onConfirm = ProfileSectionsHandler(
                    context, container, manager, entry.profile, onProfileApplied, scope, loading, libraryListState, entries, appliedSources,
                    failureMessage, snackbarHostState,
                ),
            ),
            onDismiss = { sectionAction.value = null },
        )
    }
    renameProfile.value?.let { entry ->
        val name = remember(entry) { mutableStateOf(entry.profile.displayName) }
        ScPageDialog("Rename profile", onDismiss = { renameProfile.value = null }, onApply = {
            renameProfile.value = null
            val newName = name.value.trim().take(80).ifEmpty { entry.profile.displayName }
            runIo(scope, loading, context, failureMessage, io = {
                entry.profile.displayName = newName
                entry.profile.save()
            }) { reload() }
        }) {
            NoExtractOutlinedTextField(value = name.value, onValueChange = { name.value = it.take(80) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
    MessageDialog(
        visible = deleteProfile.value != null,
        onDismiss = { deleteProfile.value = null },
        onConfirmClick = {
            val entry = deleteProfile.value
            deleteProfile.value = null
            if (entry != null) runIo(scope, loading, context, failureMessage, io = { manager.removeProfile(entry.profile) }) { reload() }
        },
        onDismissClick = { deleteProfile.value = null },
        confirmBtnText = "Delete",
        dismissBtnText = stringResource(R.string.control_profile_dialog_cancel),
        title = "Delete \"${deleteProfile.value?.profile?.displayName.orEmpty()}\"?",
        message = "The profile is removed from the library.",
    )
    MessageDialog(
        visible = failureMessage.value != null,
        onDismiss = { failureMessage.value = null },
        onConfirmClick = { failureMessage.value = null },
        confirmBtnText = "OK",
        message = failureMessage.value,
    )
}
