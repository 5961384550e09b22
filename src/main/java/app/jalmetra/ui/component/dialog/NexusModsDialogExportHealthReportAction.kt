/*
 * Wraps exportHealthReport as a callback that takes only the report to export.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModHealthReport
import kotlinx.coroutines.CoroutineScope

internal class NexusModsDialogExportHealthReportAction(
    private val libraryItem: LibraryItem,
    private val scope: CoroutineScope,
    private val context: Context,
) : (ModHealthReport) -> Unit {
    /**
     * Arguments follow the callee's parameter order rather than the constructor's, so libraryItem
     * comes before scope here.
     */
    override fun invoke(report: ModHealthReport) = exportHealthReport(libraryItem, scope, context, report)
}
