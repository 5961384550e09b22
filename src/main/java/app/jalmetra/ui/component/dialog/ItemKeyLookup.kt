/*
 * Turns a per-entry key selector into a lookup by index; the index must lie within items.
 */
package app.jalmetra.ui.component.dialog

internal class ItemKeyLookup(
    private val key: (DestinationBrowserEntry) -> Any,
    private val items: List<DestinationBrowserEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
