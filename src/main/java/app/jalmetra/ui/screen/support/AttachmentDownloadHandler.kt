/*
 * Function object that hands an attachment to the view model's download, together with a new
 * file-sharing handler for the same context.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

import app.jalmetra.api.SupportApi

internal class AttachmentDownloadHandler(
    private val viewModel: SupportViewModel,
    private val context: Context,
) : (SupportApi.Attachment) -> Unit {
    override fun invoke(a: SupportApi.Attachment) = viewModel.downloadAttachment(context, a, ShareFileHandler(context))
}
