/*
 * Supplies the pager's page content for a list of store media. Each item is drawn as a zoomable,
 * full-size StoreMediaPage that shares the same name, video fallback and autoplay setting.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class StoreMediaPageContent(
    private val media: List<StoreMediaItem>,
    private val gameName: String,
    private val videoFallback: String,
    private val pagerState: PagerState,
    private val autoplay: Boolean,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // A page index outside media draws nothing instead of throwing.
        val item = media.getOrNull(page) ?: return
        // Only the page that equals currentPage is marked as selected, so other pages the pager
        // keeps composed are not selected.
        StoreMediaPage(
            item = item,
            gameName = gameName,
            videoFallback = videoFallback,
            isSelected = page == pagerState.currentPage,
            zoomable = true,
            autoplay = autoplay,
            modifier = Modifier.fillMaxSize(),
        )
    }
}
