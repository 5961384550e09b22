/*
 * Captures four actions, three focus requesters, the library state, pane type, input mode and the
 * list and grid scroll state. It then acts as a one-argument function that forwards all of them,
 * plus its argument, to libraryScreenAction18 and returns that result unchanged.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager

import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.PaneType

/**
 * Fields of the same type are told apart only by position. action1 to action4 and focusRequester1
 * to focusRequester3 must stay in the order libraryScreenAction18 expects.
 */
class LibraryScreenKtExternalSyntheticLambda18(
    val action1: Function0<*>,
    val action2: Function0<*>,
    val action3: Function0<*>,
    val action4: Function0<*>,
    val focusRequester1: FocusRequester,
    val inputModeManager: InputModeManager,
    val paneType: PaneType,
    val libraryState: LibraryState,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val gridState: LazyGridState,
    val listState: LazyListState,
    val intState3: MutableIntState,
    val focusRequester2: FocusRequester,
    val flag: Boolean,
    val state1: MutableState<*>,
    val longState: MutableLongState,
    val state2: MutableState<*>,
    val focusRequester3: FocusRequester,
) : (Any?) -> Any? {
    override fun invoke(scope: Any?): Any? {
        // The argument is cast to DisposableEffectScope before the call. A null or other-typed
        // argument throws here, so the action never runs.
        return libraryScreenAction18(action1, action2, action3, action4, focusRequester1, inputModeManager, paneType, libraryState, intState1, intState2, gridState, listState, intState3, focusRequester2, flag, state1, longState, state2, focusRequester3, scope as DisposableEffectScope)
    }
}
