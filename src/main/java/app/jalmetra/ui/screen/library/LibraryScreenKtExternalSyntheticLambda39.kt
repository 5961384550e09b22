/*
 * Captures a coroutine scope and the library, pane, scroll, focus and input-mode state. Calling it
 * with no arguments forwards all twelve values, in order, to libraryScreenAction39.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager

import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.PaneType

import kotlinx.coroutines.CoroutineScope

/**
 * The CoroutineScope is only passed through; this object starts no work itself. flag and paneType
 * are read once, at construction.
 */
class LibraryScreenKtExternalSyntheticLambda39(
    val coroutineScope: CoroutineScope,
    val libraryState: LibraryState,
    val paneType: PaneType,
    val listState: LazyListState,
    val gridState: LazyGridState,
    val focusRequester1: FocusRequester,
    val focusRequester2: FocusRequester,
    val inputModeManager: InputModeManager,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val flag: Boolean,
    val intState3: MutableIntState,
) : () -> Any? {
    override fun invoke(): Any? {
        // intState1, intState2 and intState3 share a type, so their order against
        // libraryScreenAction39's parameters is checked only by position.
        return libraryScreenAction39(coroutineScope, libraryState, paneType, listState, gridState, focusRequester1, focusRequester2, inputModeManager, intState1, intState2, flag, intState3)
    }
}
