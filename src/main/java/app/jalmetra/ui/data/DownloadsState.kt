/*
 * Holds string-keyed download entries and an optional pending cancel confirmation, starting empty
 * with none pending.
 */
package app.jalmetra.ui.data

import kotlin.collections.emptyMap

data class DownloadsState(
    val downloads: Map<String, DownloadItemState> = emptyMap(),
    val cancelConfirmation: CancelConfirmation? = null,
)
