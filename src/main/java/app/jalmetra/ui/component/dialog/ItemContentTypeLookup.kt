/*
 * Turns a per-entry content-type selector into a lookup by index; the index must lie within items.
 */
package app.jalmetra.ui.component.dialog

internal class ItemContentTypeLookup(
    private val contentType: (DestinationBrowserEntry) -> Any?,
    private val items: List<DestinationBrowserEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
