/*
 * Bundles nineteen values into a no-argument function object. Calling it passes them, in
 * declaration order, to libraryScreenAction14 and returns whatever that call returns.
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
 * The Mutable*State and scroll-state fields hold references, so the action sees their values at
 * call time. paneType and flag are fixed when the object is built.
 */
class LibraryScreenKtExternalSyntheticLambda14(
    val libraryState: LibraryState,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val paneType: PaneType,
    val inputModeManager: InputModeManager,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val gridState: LazyGridState,
    val listState: LazyListState,
    val intState3: MutableIntState,
    val state4: MutableState<*>,
    val focusRequester1: FocusRequester,
    val flag: Boolean,
    val state5: MutableState<*>,
    val longState: MutableLongState,
    val state6: MutableState<*>,
    val focusRequester2: FocusRequester,
    val focusRequester3: FocusRequester,
) : () -> Any? {
    override fun invoke(): Any? {
        // Argument order must match libraryScreenAction14's parameters exactly. Several share a
        // type, such as three MutableIntState and six MutableState, so a swap still compiles but
        // mixes up state.
        return libraryScreenAction14(libraryState, state1, state2, state3, paneType, inputModeManager, intState1, intState2, gridState, listState, intState3, state4, focusRequester1, flag, state5, longState, state6, focusRequester2, focusRequester3)
    }
}
