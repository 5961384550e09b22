/*
 * Maps a list index to the content type computed for the item at that index, which may be null.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.data.DownloadItemState

class DownloadsContentItemsDefault3(
    private val contentType: (DownloadItemState) -> Any?,
    private val items: List<DownloadItemState>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
