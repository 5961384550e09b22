package app.jalmetra.ui.screen.support

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Scroll the list DOWN by the content that's cut off below (capped to a large step).
 *  [overflow] = px below the viewport bottom. */
internal suspend fun scrollDownBy(listState: LazyListState, step: Int, overflow: Int) {
    // The scroll is capped at step. For example, step 600 and overflow 900 scrolls 600, and the
    // next press scrolls the remaining 300.
    listState.animateScrollBy(minOf(step, overflow).toFloat())
}
