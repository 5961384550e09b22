/*
 * Holds fourteen values: library, pane, scroll, focus and input-mode state, a flag, a long state
 * and two state holders. Calling it with no arguments forwards them, in declaration order, to
 * libraryScreenAction43.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager

import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.PaneType

/**
 * The fields are a subset of those in LibraryScreenKtExternalSyntheticLambda14, reordered. Keep
 * each list matched to its own target function, not to the other class.
 */
class LibraryScreenKtExternalSyntheticLambda43(
    val libraryState: LibraryState,
    val paneType: PaneType,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val gridState: LazyGridState,
    val listState: LazyListState,
    val intState3: MutableIntState,
    val focusRequester1: FocusRequester,
    val inputModeManager: InputModeManager,
    val flag: Boolean,
    val state1: MutableState<*>,
    val longState: MutableLongState,
    val state2: MutableState<*>,
    val focusRequester2: FocusRequester,
) : () -> Any? {
    override fun invoke(): Any? {
        // The result of libraryScreenAction43 is returned as is, typed Any?.
        return libraryScreenAction43(libraryState, paneType, intState1, intState2, gridState, listState, intState3, focusRequester1, inputModeManager, flag, state1, longState, state2, focusRequester2)
    }
}
