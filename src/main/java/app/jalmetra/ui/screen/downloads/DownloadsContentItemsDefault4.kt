/*
 * Renders one row of the downloads list. Given the lazy-list scope and an index, it looks up the
 * item, binds each of the four handlers to that item in a lambda, and composes a DownloadItemCard
 * with them. The bound lambdas are kept in the composer's remembered slots, so a row keeps the
 * same callback instances across recompositions until a handler or the item changes. Change bits
 * in the incoming int decide whether the whole row can be skipped. Groups and trace events are
 * opened and closed in matched pairs within the one call.
 */
package app.jalmetra.ui.screen.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.jalmetra.ui.data.DownloadItemState

class DownloadsContentItemsDefault4(
    private val items: List<DownloadItemState>,
    private val onOpenGame: (DownloadItemState) -> Unit,
    private val onResumeDownload: (DownloadItemState) -> Unit,
    private val onPauseDownload: (DownloadItemState) -> Unit,
    private val onCancelDownload: (DownloadItemState) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Start from the caller's change bits, then fill in any slot the caller left unknown.
        var dirty = changed
        // The scope slot is unknown here, so ask the composer: 4 means the scope differs from last
        // time and 2 means it is the same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index slot is unknown here, so 32 means a new index and 16 the same one. For
        // example, changed 0 with both unchanged gives dirty 2 or 16, which is 18.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when bit 0 is clear and bits 1, 4 and 7 are all set. Bit 7 can
        // only come from the caller's changed value, so the dirty value 18 from the example masks
        // to 18 and the row is composed again.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
            )
        }

        // Throws if index is outside items, so the caller must pass an index below items.size.
        val item = items[index]
        composer.startReplaceGroup(533747129)

        // Each callback is remembered until its handler or the item changes
        composer.startReplaceGroup(-1633490746)
        // The four remember blocks read slots by position, so they must keep this order between
        // recompositions. Reordering them would hand one handler another's stored lambda.
        val openGameChanged = composer.changed(onOpenGame) or composer.changed(item)
        var rememberedOpenGame = composer.rememberedValue()
        // A new lambda is stored when the handler or the item changed, or when the slot is still
        // empty on first composition, so the card never calls a handler with a stale item.
        if (openGameChanged || rememberedOpenGame === Composer.Empty) {
            rememberedOpenGame = { onOpenGame(item) }
            composer.updateRememberedValue(rememberedOpenGame)
        }
        @Suppress("UNCHECKED_CAST")
        val openGame = rememberedOpenGame as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1633490746)
        val resumeDownloadChanged = composer.changed(onResumeDownload) or composer.changed(item)
        var rememberedResumeDownload = composer.rememberedValue()
        if (resumeDownloadChanged || rememberedResumeDownload === Composer.Empty) {
            rememberedResumeDownload = { onResumeDownload(item) }
            composer.updateRememberedValue(rememberedResumeDownload)
        }
        @Suppress("UNCHECKED_CAST")
        val resumeDownload = rememberedResumeDownload as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1633490746)
        val pauseDownloadChanged = composer.changed(onPauseDownload) or composer.changed(item)
        var rememberedPauseDownload = composer.rememberedValue()
        if (pauseDownloadChanged || rememberedPauseDownload === Composer.Empty) {
            rememberedPauseDownload = { onPauseDownload(item) }
            composer.updateRememberedValue(rememberedPauseDownload)
        }
        @Suppress("UNCHECKED_CAST")
        val pauseDownload = rememberedPauseDownload as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-1633490746)
        val cancelDownloadChanged = composer.changed(onCancelDownload) or composer.changed(item)
        var rememberedCancelDownload = composer.rememberedValue()
        if (cancelDownloadChanged || rememberedCancelDownload === Composer.Empty) {
            rememberedCancelDownload = { onCancelDownload(item) }
            composer.updateRememberedValue(rememberedCancelDownload)
        }
        @Suppress("UNCHECKED_CAST")
        val cancelDownload = rememberedCancelDownload as () -> Unit
        composer.endReplaceGroup()

        // The card is wrapped in a composable lambda and run at once, so it composes inside this
        // row's outer group.
        val card: @Composable () -> Unit = {
            DownloadItemCard(
                item = item,
                onOpenGame = openGame,
                onResumeDownload = resumeDownload,
                onPauseDownload = pauseDownload,
                onCancelDownload = cancelDownload,
            )
        }
        // A composable lambda compiles to (Composer, Int) -> Unit; run it with this item's composer
        @Suppress("UNCHECKED_CAST")
        (card as (Composer, Int) -> Unit)(composer, 0)

        // Closes the outer group opened before the remember blocks; every start must be matched by
        // an end for the composer's groups to stay balanced.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
