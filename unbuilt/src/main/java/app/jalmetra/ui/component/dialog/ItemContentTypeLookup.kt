/*
 * Applies the content-type selector to the list element at the given index.
 */
package app.jalmetra.ui.component.dialog

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
