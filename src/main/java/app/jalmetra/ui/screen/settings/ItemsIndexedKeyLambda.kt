package app.jalmetra.ui.screen.settings

/** Maps a list index to the item key produced by [key]. */
class ItemsIndexedKeyLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within items, or the lookup throws before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
