/*
 * Maps a list index to the key that the key function computes for the item at that index.
 */
package app.jalmetra.ui.screen.downloads

import app.jalmetra.ui.data.DownloadItemState

class DownloadsContentItemsDefault2(
    val key: (DownloadItemState) -> Any,
    val items: List<DownloadItemState>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
