/*
 * Single shared function object that returns null for any argument.
 */
package app.jalmetra.ui.screen.settings

internal object NullContentType : Function1<Any?, Any?> { override fun invoke(p1: Any?) = null }
