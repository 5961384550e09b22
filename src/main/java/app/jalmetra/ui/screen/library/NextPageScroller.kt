/*
 * Suspends while the pager animates one page forward from its current page, so it must run in a
 * coroutine.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.pager.PagerState

internal class NextPageScroller(
    private val pagerState: PagerState,
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
