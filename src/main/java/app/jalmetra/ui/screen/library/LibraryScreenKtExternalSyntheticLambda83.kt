/*
 * Captures a LibraryViewModel, eight callbacks, two flags and three ints. Called with a Composer
 * and an Int, it forwards everything to libraryScreenAction83.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.Composer

import app.jalmetra.ui.model.LibraryViewModel

/**
 * The callbacks are typed only by arity, so callback6 to callback8 (all Function0) can be swapped
 * silently.
 */
class LibraryScreenKtExternalSyntheticLambda83(
    val viewModel: LibraryViewModel,
    val callback1: Function2<*, *, *>,
    val callback2: Function1<*, *>,
    val callback3: Function1<*, *>,
    val callback4: Function1<*, *>,
    val callback5: Function1<*, *>,
    val callback6: Function0<*>,
    val callback7: Function0<*>,
    val callback8: Function0<*>,
    val flag1: Boolean,
    val flag2: Boolean,
    val intArg1: Int,
    val intArg2: Int,
    val intArg3: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, value: Any?): Any? {
        // Both arguments are cast, to Composer and to Int. Wrong types or null throw here.
        return libraryScreenAction83(viewModel, callback1, callback2, callback3, callback4, callback5, callback6, callback7, callback8, flag1, flag2, intArg1, intArg2, intArg3, composer as Composer, value as Int)
    }
}
