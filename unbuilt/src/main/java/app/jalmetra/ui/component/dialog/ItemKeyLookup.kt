/*
 * Applies the key selector to the element at index; null keys are returned as is.
 */
package app.jalmetra.ui.component.dialog

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
