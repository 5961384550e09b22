package app.jalmetra.ui.data

import app.jalmetra.data.GameSource
import app.jalmetra.service.download.GameDownloadService.DownloadStatus

/**
 * One row of the downloads screen: which game ([key] is "<SOURCE>_<id>", the game's app id), its
 * name as its store's library has it, and how far the download has come.
 */
data class DownloadItemState(
    val key: String,
    val source: GameSource,
    val gameId: String,
    val title: String,
    val status: DownloadStatus,
    val progress: Float,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val statusMessage: String?,
)

/** A cancel the user is asked to confirm: one download's, or every download's when [item] is null. */
data class CancelConfirmation(val item: DownloadItemState?)
