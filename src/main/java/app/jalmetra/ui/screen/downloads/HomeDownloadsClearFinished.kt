/*
 * Forwards a no-argument clear-finished action to the view model's onClearFinished.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.model.DownloadsViewModel

class HomeDownloadsClearFinished(
    private val viewModel: DownloadsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.onClearFinished()
    }
}
