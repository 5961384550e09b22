/*
 * Bundles library, grid, sheet and import state, twenty-seven callbacks, two flags and six ints
 * into a two-argument function. Each call forwards every captured value, then the two arguments
 * cast to Composer and Int, to libraryScreenAction67 and returns its result.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composer

import app.jalmetra.ui.data.LibraryState
import app.jalmetra.ui.model.LibraryViewModel

/**
 * The callbacks are typed only by arity, as Function0, Function1 or Function2 with star
 * projections. Two callbacks of the same arity can therefore be swapped without a compile error
 * but would reach the wrong handler. The six ints and two flags have the same risk.
 */
class LibraryScreenKtExternalSyntheticLambda67(
    val libraryState: LibraryState,
    val gridState: LazyGridState,
    val sheetState: SheetState,
    val importState: LibraryViewModel.CustomGameImportState,
    val callback1: Function2<*, *, *>,
    val callback2: Function1<*, *>,
    val callback3: Function1<*, *>,
    val callback4: Function1<*, *>,
    val callback5: Function1<*, *>,
    val callback6: Function1<*, *>,
    val callback7: Function2<*, *, *>,
    val callback8: Function1<*, *>,
    val callback9: Function1<*, *>,
    val callback10: Function1<*, *>,
    val callback11: Function0<*>,
    val callback12: Function1<*, *>,
    val callback13: Function0<*>,
    val callback14: Function0<*>,
    val callback15: Function0<*>,
    val callback16: Function1<*, *>,
    val callback17: Function1<*, *>,
    val callback18: Function1<*, *>,
    val callback19: Function1<*, *>,
    val callback20: Function1<*, *>,
    val callback21: Function0<*>,
    val callback22: Function1<*, *>,
    val callback23: Function0<*>,
    val callback24: Function1<*, *>,
    val callback25: Function1<*, *>,
    val callback26: Function0<*>,
    val callback27: Function0<*>,
    val flag1: Boolean,
    val flag2: Boolean,
    val intArg1: Int,
    val intArg2: Int,
    val intArg3: Int,
    val intArg4: Int,
    val intArg5: Int,
    val intArg6: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, value: Any?): Any? {
        // The first argument must be a Composer and the second a non-null Int. Other values throw
        // at the casts before any captured callback is used.
        return libraryScreenAction67(libraryState, gridState, sheetState, importState, callback1, callback2, callback3, callback4, callback5, callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15, callback16, callback17, callback18, callback19, callback20, callback21, callback22, callback23, callback24, callback25, callback26, callback27, flag1, flag2, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, composer as Composer, value as Int)
    }
}
