/*
 * Receives the sections the user picked for a profile and starts applying them through
 * scope.runIo. ApplyProfileTask does the work using the context, container, manager, profile and
 * sections. ProfileAppliedHandler then takes the result to notify the caller, refresh the list and
 * confirm. Both share the loading and failureMessage states, so the dialog's progress and error
 * display cover the whole sequence.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.inputcontrols.ControlProfileSection
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

/**
 * Most of these fields are only forwarded to ProfileAppliedHandler, while the profile goes to the
 * task together with the sections given to invoke.
 */
internal class ProfileSectionsHandler(
    private val context: Context,
    private val container: Container,
    private val manager: InputControlsManager,
    private val profile: ControlsProfile,
    private val onProfileApplied: (ControlsProfile) -> Unit,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val libraryListState: LazyListState,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Set<String>>,
    private val failureMessage: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
) : (Set<ControlProfileSection>) -> Unit {
    override fun invoke(sections: Set<ControlProfileSection>) {
        // A new task and handler are built on every call, so each apply carries its own sections.
        // The same loading, context and failureMessage are also handed to runIo itself.
        runIo(
            scope = scope,
            loading = loading,
            context = context,
            failureMessage = failureMessage,
            io = ApplyProfileTask(
                context = context,
                container = container,
                manager = manager,
                profile = profile,
                sections = sections,
            ),
            onSuccess = ProfileAppliedHandler(
                onProfileApplied = onProfileApplied,
                context = context,
                scope = scope,
                loading = loading,
                manager = manager,
                container = container,
                libraryListState = libraryListState,
                entries = entries,
                appliedSources = appliedSources,
                failureMessage = failureMessage,
                snackbarHostState = snackbarHostState,
            ),
        )
    }
}
