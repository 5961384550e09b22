/*
 * Supplies runInstallHealthCheck with the game directory, wine prefix and health state, as a
 * callback that takes no arguments.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModHealthReport
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * The gameRootDir and winePrefix captured here are fixed per instance, so checking a different
 * directory or prefix needs a new instance.
 */
internal class NexusModsDialogRunHealthCheckAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val libraryItem: LibraryItem,
    private val gameRootDir: File,
    private val winePrefix: String?,
    private val healthLoading: MutableState<Boolean>,
    private val healthReport: MutableState<ModHealthReport?>,
) : () -> Unit {
    override fun invoke() = runInstallHealthCheck(
        scope,
        context,
        libraryItem,
        gameRootDir,
        winePrefix,
        healthLoading,
        healthReport,
    )
}
