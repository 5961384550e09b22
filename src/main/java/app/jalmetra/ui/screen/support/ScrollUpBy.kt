package app.jalmetra.ui.screen.support

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scroll UP by the cut-off content above (capped to a large step). [overflow] > 0 = px above the top. */
internal suspend fun scrollUpBy(listState: LazyListState, step: Int, overflow: Int) {
    // A negative delta scrolls up, with the same cap as scrolling down.
    listState.animateScrollBy(-minOf(step, overflow).toFloat())
}
