/*
 * Renders one control profile library entry as a ControlProfileCard and builds the callbacks for
 * its buttons. Each composition reads the entry at the given index and works out which of its
 * sections are currently applied from this same profile. It then builds each callback inside
 * remember, so the callback survives recomposition until one of its keys changes. Export and
 * delete do not do the work themselves: they only write to the caller's shared MutableState
 * holders, sectionAction and deleteProfile. Built-in entries get no section, rename or delete
 * callback.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.R
import app.jalmetra.inputcontrols.ControlProfilePreview
import app.jalmetra.inputcontrols.ControlProfileSection
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope
import java.util.LinkedHashSet

/**
 * Holds the entry list and every shared state holder the card callbacks need, so one instance can
 * be called for any index of a lazy list.
 */
class ControlProfileLibraryItemContent(
    private val items: List<ProfileLibraryEntry>,
    private val context: Context,
    private val loading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: Container,
    private val manager: InputControlsManager,
    private val onProfileApplied: (Any?) -> Unit,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Map<ControlProfileSection, Int>>,
    private val libraryListState: LazyListState,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val previewAction: MutableState<Any?>,
    private val failureMessage: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
    private val sectionAction: MutableState<SectionAction?>,
    private val renameProfile: MutableState<ControlsProfile?>,
    private val pendingExport: MutableState<Any?>,
    private val deleteProfile: MutableState<ControlsProfile?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws IndexOutOfBoundsException.
        val item: ProfileLibraryEntry = items[index]
        val profile = item.profile
        val preview = item.preview
        // Sections of this profile that are currently applied from this very profile
        val sectionShortcutSources: MutableSet<ControlProfileSection> = LinkedHashSet()
        for (section in preview.sections) {
            // Sections missing from appliedSources give null and never match. For example, with
            // sections [A, B, C], the map {A→5, B→7} and profile id 5, the result is {A}, and
            // LinkedHashSet keeps it in preview order.
            if (appliedSources.value[section] == profile.id) {
                sectionShortcutSources.add(section)
            }
        }
        val onPreview: () -> Unit = remember(preview) {
            previewCallback(preview, previewAction)
        }
        // Only the listed keys cause a rebuild. Other captured values, such as failureMessage or
        // snackbarHostState, stay as they were when this callback was first built for those keys.
        val onLoad: () -> Unit = remember(
            context, preview, loading, scope, container, manager, profile, onProfileApplied, entries,
            appliedSources, libraryListState,
        ) {
            loadCallback(
                context, preview, container, manager, profile, onProfileApplied, scope, loading,
                libraryListState, entries, appliedSources, failureMessage, snackbarHostState, sectionAction,
            )
        }
        val onSections: (() -> Unit)? = if (!item.builtIn) {
            // The set is new on each composition, but remember compares keys with equals, so this
            // callback is recreated only when the set's contents change.
            remember(
                context, sectionShortcutSources, preview, loading, scope, container, manager, profile, entries,
                appliedSources, libraryListState,
            ) {
                sectionCallback(
                    context, sectionShortcutSources, preview, container, manager, profile, scope, loading,
                    libraryListState, entries, appliedSources, failureMessage, snackbarHostState, sectionAction,
                )
            }
        } else {
            null
        }
        val onApply: () -> Unit = remember(
            loading, scope, manager, profile, context, container, entries, appliedSources, libraryListState,
        ) {
            applyCallback(
                manager, profile, scope, loading, context, container, libraryListState, entries, appliedSources,
                failureMessage,
            )
        }
        val onRename: (() -> Unit)? = if (item.builtIn) {
            null
        } else {
            remember(profile) { renameCallback(profile, renameProfile) }
        }
        // Export is offered for built-in entries too. This action only fills sectionAction, and
        // the export step is carried in its onConfirm.
        val onExport: () -> Unit = remember(context, preview, profile, exportLauncher) {
            ControlProfileLibraryExportAction(context, preview, profile, exportLauncher, pendingExport, sectionAction)
        }
        val onDelete: (() -> Unit)? = if (item.builtIn) {
            null
        } else {
            remember(profile) { ControlProfileLibraryDeleteAction(profile, deleteProfile) }
        }
        ControlProfileCard(
            profile,
            preview,
            sectionShortcutSources,
            onPreview,
            onLoad,
            onSections,
            onApply,
            onRename,
            onExport,
            onDelete,
        )
    }
}

// Opens the section picker for exporting the profile
internal class ControlProfileLibraryExportAction(
    private val context: Context,
    private val profilePreview: ControlProfilePreview,
    private val profile: ControlsProfile,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExport: MutableState<Any?>,
    private val sectionAction: MutableState<SectionAction?>,
) : () -> Unit {
    /**
     * exportCallback is called each time this runs, so onConfirm captures the current launcher and
     * pendingExport holder. The same export string is used both as the first argument and as the
     * confirm label.
     */
    override fun invoke() {
        sectionAction.value = SectionAction(
            context.getString(R.string.control_profile_export),
            profilePreview.sections,
            confirmLabel = context.getString(R.string.control_profile_export),
            onConfirm = exportCallback(profile, exportLauncher, pendingExport),
        )
    }
}

/**
 * Only records the profile in deleteProfile, and a repeated click just writes the same profile
 * again.
 */
internal class ControlProfileLibraryDeleteAction(
    private val profile: ControlsProfile,
    private val deleteProfile: MutableState<ControlsProfile?>,
) : () -> Unit {
    override fun invoke() {
        deleteProfile.value = profile
    }
}
