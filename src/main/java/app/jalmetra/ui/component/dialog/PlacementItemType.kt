package app.jalmetra.ui.component.dialog

// All rows share the same (null) content type.
internal class PlacementItemType(
    private val items: List<PlacementReviewRow>,
) : (Int) -> Any? {
    /**
     * Indexing still throws IndexOutOfBoundsException for an out-of-range index.
     */
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
