/*
 * Returns null for every item, whatever value is passed in.
 */
package app.jalmetra.ui.screen.settings

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
