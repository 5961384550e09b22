/*
 * Turns a per-item content-type function into the index-based form a lazy list expects, passing
 * items[index] to it.
 */
package app.jalmetra.ui.component.dialog

class ArchiveBrowserItemContentType : (Int) -> Any? {
    private val contentType: (Any?) -> Any?
    private val items: List<Any?>

    constructor(contentType: (Any?) -> Any?, items: List<Any?>) {
        this.contentType = contentType
        this.items = items
    }

    override fun invoke(index: Int): Any? = contentType(items[index])
}
