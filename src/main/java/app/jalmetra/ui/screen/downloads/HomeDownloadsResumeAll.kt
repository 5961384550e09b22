/*
 * Forwards a no-argument resume-all action to the view model's onResumeAll.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.model.DownloadsViewModel

class HomeDownloadsResumeAll(
    private val viewModel: DownloadsViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.onResumeAll()
    }
}
