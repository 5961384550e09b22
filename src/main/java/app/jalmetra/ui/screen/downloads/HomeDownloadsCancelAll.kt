/*
 * Forwards a no-argument cancel-all action to the view model's onCancelAll.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.model.DownloadsViewModel

class HomeDownloadsCancelAll(
    private val viewModel: DownloadsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.onCancelAll()
    }
}
