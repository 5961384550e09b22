/*
 * Acts as the cleanup result of a DisposableEffect: when the effect leaves composition it removes
 * the progress listener from the download, if there is one.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.DisposableEffectResult
import app.jalmetra.data.DownloadInfo

internal class DownloadProgressDisposer(
    private val downloadInfo: DownloadInfo?,
    private val progressListener: (Float) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        downloadInfo?.removeProgressListener(progressListener)
    }
}
