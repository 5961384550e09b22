/*
 * Captures the library state, one action and four state holders, and forwards them with its
 * argument, as a String, to libraryScreenAction34.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.MutableState

import app.jalmetra.ui.data.LibraryState

class LibraryScreenKtExternalSyntheticLambda34(
    val libraryState: LibraryState,
    val action: Function0<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
) : (Any?) -> Any? {
    override fun invoke(text: Any?): Any? {
        // A null or non-String argument throws at the cast before libraryScreenAction34 is
        // reached.
        return libraryScreenAction34(libraryState, action, state1, state2, state3, state4, text as String)
    }
}
