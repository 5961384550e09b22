/*
 * Passes the given download item to the view model's onResumeDownload, adapting that method to a
 * one-argument function value.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.data.DownloadItemState
import app.jalmetra.ui.model.DownloadsViewModel

class HomeDownloadsResumeDownload(
    private val viewModel: DownloadsViewModel,
) : (DownloadItemState) -> Unit {

    override fun invoke(item: DownloadItemState) {
        viewModel.onResumeDownload(item)
    }
}
