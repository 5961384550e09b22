/*
 * Forwards a no-argument pause-all action to the view model's onPauseAll.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.model.DownloadsViewModel

class HomeDownloadsPauseAll(
    private val viewModel: DownloadsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.onPauseAll()
    }
}
