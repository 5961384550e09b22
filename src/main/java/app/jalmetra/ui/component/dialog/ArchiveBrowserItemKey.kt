/*
 * Same index-to-item adapter for lazy-list keys; invoke returns key(items[index]), which must be
 * non-null.
 */
package app.jalmetra.ui.component.dialog

class ArchiveBrowserItemKey : (Int) -> Any {
    private val key: (Any?) -> Any
    private val items: List<Any?>

    constructor(key: (Any?) -> Any, items: List<Any?>) {
        this.key = key
        this.items = items
    }

    override fun invoke(index: Int): Any = key(items[index])
}
