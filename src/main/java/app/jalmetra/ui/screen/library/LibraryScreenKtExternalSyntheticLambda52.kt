/*
 * Captures a Context together with library state, pane type, three int states and a flag, and
 * forwards them to libraryScreenAction52 when called.
 */
package app.jalmetra.ui.screen.library

import android.content.Context

import androidx.compose.runtime.MutableIntState

import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.enums.PaneType

/**
 * The Context stays referenced for as long as this object is reachable.
 */
class LibraryScreenKtExternalSyntheticLambda52(
    val context: Context,
    val libraryState: LibraryState,
    val paneType: PaneType,
    val intState1: MutableIntState,
    val intState2: MutableIntState,
    val flag: Boolean,
    val intState3: MutableIntState,
) : () -> Any? {
    override fun invoke(): Any? {
        return libraryScreenAction52(context, libraryState, paneType, intState1, intState2, flag, intState3)
    }
}
