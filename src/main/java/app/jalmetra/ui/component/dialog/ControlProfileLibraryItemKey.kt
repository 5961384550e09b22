/*
 * Turns an item-based key function into one that takes an index, by fetching that entry from the
 * captured list.
 */
package app.jalmetra.ui.component.dialog

class ControlProfileLibraryItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<ProfileLibraryEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
