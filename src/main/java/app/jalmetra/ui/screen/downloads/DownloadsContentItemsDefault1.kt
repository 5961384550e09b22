/*
 * Returns null for any item, whatever value it is given.
 */
package app.jalmetra.ui.screen.downloads

object DownloadsContentItemsDefault1 : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
