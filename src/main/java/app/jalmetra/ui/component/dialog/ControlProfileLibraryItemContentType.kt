/*
 * Adapts an item-based content-type function to index lookups by reading the captured list at that
 * index.
 */
package app.jalmetra.ui.component.dialog

class ControlProfileLibraryItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<ProfileLibraryEntry>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
