/*
 * Adapts an (index, item) key function to index-only lookup over a fixed list.
 */
package app.jalmetra.ui.screen.support

private class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
