/*
 * Renders the control-profile library screen as one of three views: a create-profile form, a
 * full-screen spinner, or a scrollable list of saved profiles. All state lives in MutableState
 * holders that the caller passes in, and this class reads and writes them. Preview, section
 * editing, rename and delete only store the chosen entry in the matching holder. Create and apply
 * run their ControlProfileService call through runIo, and on success they report the profile to
 * onProfileApplied, reload the list with refresh and show a snackbar. Export stores the entry in
 * pendingExport before it launches the save picker, so the picked entry is recorded by the time
 * the picker returns a Uri.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfileSection
import app.jalmetra.inputcontrols.ControlProfileService
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

/**
 * orderedEntries is a plain list fixed when this object is built, while entries is the live state.
 * The list view renders orderedEntries, and only the spinner check reads entries, so a new
 * ordering needs a new instance.
 */
internal class ProfileLibraryContent(
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val onProfileApplied: (ControlsProfile) -> Unit,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Set<String>>,
    private val libraryListState: LazyListState,
    private val orderedEntries: List<ProfileLibraryEntry>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val createDialog: MutableState<Boolean>,
    private val createName: MutableState<String>,
    private val createFromCurrent: MutableState<Boolean>,
    private val createSections: MutableState<Set<ControlProfileSection>>,
    private val failureMessage: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val previewAction: MutableState<ProfileLibraryEntry?>,
    private val sectionAction: MutableState<ProfileLibraryEntry?>,
    private val renameProfile: MutableState<ProfileLibraryEntry?>,
    private val pendingExport: MutableState<ProfileLibraryEntry?>,
    private val deleteProfile: MutableState<ProfileLibraryEntry?>,
) {
    /**
     * As an operator, invoke lets a caller draw this content by calling the instance directly with
     * the scaffold padding. The when uses the first branch that matches.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        when {
            // The create form wins over every other view, even during a load. It receives
            // isLoading so it can reflect the busy state itself. If fromCurrent is off, onCreate
            // sends only ON_SCREEN, whatever sections are ticked.
            createDialog.value -> CreateControlProfileScreen(
                name = createName.value,
                fromCurrent = createFromCurrent.value,
                sections = createSections.value,
                isLoading = loading.value,
                // Profile names are capped at 80 characters
                onNameChange = { createName.value = it.take(80) },
                onFromCurrentChange = { fromCurrent ->
                    createFromCurrent.value = fromCurrent
                },
                onToggleSection = { section, checked ->
                    createSections.value = if (checked) createSections.value + section else createSections.value - section
                },
                onCreate = {
                    val trimmedName = createName.value.trim()
                    val fromCurrent = createFromCurrent.value
                    val sections = if (fromCurrent) createSections.value else setOf(ControlProfileSection.ON_SCREEN)
                    runIo(
                        scope = scope,
                        loading = loading,
                        context = context,
                        failureMessage = failureMessage,
                        io = {
                            ControlProfileService.createAndApply(
                                context = context,
                                container = container,
                                manager = manager,
                                displayName = trimmedName,
                                sections = sections,
                                fromCurrent = createFromCurrent.value,
                            )
                        },
                    ) { profile ->
                        createDialog.value = false
                        // The form is closed before the refresh starts. This way the when falls
                        // through to the list, or to the spinner if nothing is loaded yet.
                        onProfileApplied(profile)
                        // Unlike the apply path, this refresh passes selectIdentity = true.
                        refresh(scope, loading, manager, context, container, libraryListState, entries, appliedSources, failureMessage, selectIdentity = true)
                        success(scope, snackbarHostState, context.getString(R.string.control_profile_created_applied))
                    }
                },
                modifier = Modifier.fillMaxSize().padding(padding),
            )
            // The spinner replaces the list only when a load runs and no entries exist yet. During
            // later reloads the existing list stays on screen, and each item just receives loading
            // = true.
            loading.value && entries.value.isEmpty() -> Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PluviaTheme.progressColor)
            }
            else -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    state = libraryListState,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // When orderedEntries is empty, items(0) emits nothing, so this placeholder is
                    // the only row in the list.
                    if (orderedEntries.isEmpty()) {
                        item(key = "empty-library") {
                            EmptyLibraryItem()
                        }
                    }
                    // Each profile id is its item key, so Compose keeps per-row state when entries
                    // reorder. LazyColumn rejects duplicate keys, so ids must be unique within
                    // orderedEntries.
                    items(orderedEntries.size, key = { orderedEntries[it].profile.id }) { index ->
                        val item = orderedEntries[index]
                        // A row counts as applied if appliedSources holds either its id as a
                        // string or its sourceKey. For example, a set holding "7" marks the
                        // profile with id 7 as applied even if its sourceKey is absent. The export
                        // file name is the displayName after safeExportName, followed by
                        // ".gncontrol.json.gz".
                        ProfileLibraryItem(
                            item = item,
                            loading = loading.value,
                            applied = item.profile.id.toString() in appliedSources.value || item.profile.sourceKey in appliedSources.value,
                            onApply = {
                                runIo(
                                    scope = scope,
                                    loading = loading,
                                    context = context,
                                    failureMessage = failureMessage,
                                    io = { ControlProfileService.apply(context, container, manager, item.profile) },
                                ) { service ->
                                    onProfileApplied(service)
                                    // This refresh relies on the default selectIdentity, which the
                                    // create path sets explicitly to true.
                                    refresh(scope, loading, manager, context, container, libraryListState, entries, appliedSources, failureMessage)
                                    success(scope, snackbarHostState, context.getString(R.string.control_profile_applied))
                                }
                            },
                            onPreview = { previewAction.value = item },
                            onEditSections = { sectionAction.value = item },
                            onRename = { renameProfile.value = item },
                            onExport = {
                                val exportName = "${item.profile.displayName.safeExportName()}.gncontrol.json.gz"
                                pendingExport.value = item
                                exportLauncher.launch(exportName)
                            },
                            onDelete = { deleteProfile.value = item },
                        )
                    }
                }
            }
        }
    }
}
