/*
 * Suspends while the pager animates one page back from its current page, for example from index 3
 * to 2.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.pager.PagerState

internal class PreviousPageScroller(
    private val pagerState: PagerState,
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(pagerState.currentPage - 1)
    }
}
