/*
 * Deletes one mod install through NexusModManager, clears the screen's selection if it pointed at
 * that install, and then reports the result in a snackbar.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.NexusModManager
import app.jalmetra.ui.util.SnackbarManager
import java.io.File

internal class DeleteInstallAndNotify(
    private val context: Context,
    private val install: ModInstall,
    private val gameRootDir: File?,
    private val winePrefix: String,
    private val selectedInstallDelegate: MutableState<ModInstall?>,
) {
    /**
     * Because this suspends, it must be called from a coroutine; the selection is cleared only
     * after deleteInstall returns.
     */
    suspend operator fun invoke() {
        val skipped = NexusModManager.deleteInstall(context, install, true, gameRootDir, winePrefix)
        // The match is by installId, so a selected copy whose other fields differ is still
        // cleared.
        if (selectedInstallDelegate.value?.installId == install.installId) {
            selectedInstallDelegate.value = null
        }
        // With 3 skipped entries, the second string is formatted with 3; an empty result gives the
        // plain deleted message.
        val message =
            if (skipped.isEmpty()) {
                context.getString(R.string.nexus_mod_deleted)
            } else {
                context.getString(R.string.nexus_mod_deleted_with_skipped, skipped.size)
            }
        SnackbarManager.show(message)
    }
}
