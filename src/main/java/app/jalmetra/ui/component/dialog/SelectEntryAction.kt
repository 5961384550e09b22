package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Single browser entry. One click navigates into the folder *and* selects it
 * as the destination, clearing the search query.
 */
internal class SelectEntryAction(
    private val entry: DestinationBrowserEntry,
    private val currentDirState: MutableState<File?>,
    private val selectedDestinationState: MutableState<File?>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Navigation and selection always move together, so the opened entry is the destination.
        currentDirState.value = entry.file
        selectedDestinationState.value = entry.file
        queryState.value = ""
    }
}
