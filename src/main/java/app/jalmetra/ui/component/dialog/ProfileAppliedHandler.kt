/*
 * Runs after a profile has been applied: it notifies the caller, reloads the library list and
 * shows a confirmation snackbar. The reload reuses the same loading, entries, appliedSources and
 * failureMessage states that the dialog reads, and it passes jumpToApplied = true.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import com.caltania.container.Container
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope

internal class ProfileAppliedHandler(
    private val onProfileApplied: (ControlsProfile) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val manager: InputControlsManager,
    private val container: Container,
    private val libraryListState: LazyListState,
    private val entries: MutableState<List<ProfileLibraryEntry>>,
    private val appliedSources: MutableState<Set<String>>,
    private val failureMessage: MutableState<String?>,
    private val snackbarHostState: SnackbarHostState,
) : (ControlsProfile) -> Unit {
    override fun invoke(applied: ControlsProfile) {
        // The caller's callback runs first with the profile returned by the apply task, and only
        // then does the list refresh start.
        onProfileApplied(applied)
        refresh(
            context = context,
            scope = scope,
            loading = loading,
            manager = manager,
            container = container,
            libraryListState = libraryListState,
            entries = entries,
            appliedSources = appliedSources,
            failureMessage = failureMessage,
            jumpToApplied = true,
        )
        // The confirmation text comes from the control_profile_applied string resource and is sent
        // to the same host that the dialog's snackbar draws.
        success(
            scope = scope,
            snackbarHostState = snackbarHostState,
            message = context.getString(R.string.control_profile_applied),
        )
    }
}
