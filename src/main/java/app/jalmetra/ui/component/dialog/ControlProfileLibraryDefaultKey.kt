/*
 * A function object that turns any item, null included, into null.
 */
package app.jalmetra.ui.component.dialog

object ControlProfileLibraryDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
