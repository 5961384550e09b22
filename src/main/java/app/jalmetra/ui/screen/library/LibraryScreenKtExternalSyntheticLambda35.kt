/*
 * Forwards the library state, two int states, a fixed flag and one state holder, plus its argument
 * as an Int, to libraryScreenAction35.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.jalmetra.ui.data.LibraryState

class LibraryScreenKtExternalSyntheticLambda35(
    val libraryState: LibraryState,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val flag: Boolean,
    val state: MutableState<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The argument must be a non-null Int. Anything else throws at the cast.
        return libraryScreenAction35(libraryState, intState1, intState2, flag, state, value as Int)
    }
}
