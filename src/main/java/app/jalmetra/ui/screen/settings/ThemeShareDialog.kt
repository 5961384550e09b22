package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/** Scrolls the dialog body to its end when an error appears so it's visible. */
suspend fun scrollToEndIfError(scroll: ScrollState, error: MutableState<String?>) {
    // A null error leaves scrolling unchanged; maxValue is read at call time.
    if (error.value != null) scroll.animateScrollTo(scroll.maxValue)
}
