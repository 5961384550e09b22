package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import app.jalmetra.mods.ResolvedModTargetRoot
import java.io.File

/**
 * Switches the picker to [root]: opens and selects its directory and clears the
 * search query.
 */
internal class SelectRootAction(
    private val root: ResolvedModTargetRoot,
    private val currentRootName: MutableState<String?>,
    private val currentDirState: MutableState<File?>,
    private val selectedDestinationState: MutableState<File?>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Stores only the root type's name, not the root object.
        currentRootName.value = root.type.name
        // Directory and selection both become the root's own folder, so the root itself is a valid
        // destination.
        currentDirState.value = root.dir
        selectedDestinationState.value = root.dir
        queryState.value = ""
    }
}
