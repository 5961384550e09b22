/*
 * Holds one library item, a click callback that takes that item, four no-argument callbacks and
 * `$$changed`. On invoke it passes them, with the composer and p2, to libraryAppScreenLambda2.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.Composer
import app.jalmetra.data.LibraryItem

// Forwards the captured arguments, the composer and the passed flags to the composable body.
internal class LibraryAppScreenLambda2(
    private val item: LibraryItem,
    private val onClick: (LibraryItem) -> Unit,
    private val onFocus: () -> Unit,
    private val onDownloadInstallClick: () -> Unit,
    private val onDetailsClick: () -> Unit,
    private val onDeleteDownloadClick: () -> Unit,
    private val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // The four no-argument callbacks share a type, so swapping two would compile but wire up
        // the wrong action.
        libraryAppScreenLambda2(
            item,
            onClick,
            onFocus,
            onDownloadInstallClick,
            onDetailsClick,
            onDeleteDownloadClick,
            `$$changed`,
            p1,
            p2,
        )
    }
}
