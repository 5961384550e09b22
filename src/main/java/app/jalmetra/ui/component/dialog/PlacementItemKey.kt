/*
 * Adapts a two-argument key function to the index-only form lazy lists expect, looking each row up
 * by index.
 */
package app.jalmetra.ui.component.dialog

internal class PlacementItemKey(
    private val key: (Int, PlacementReviewRow) -> Any,
    private val items: List<PlacementReviewRow>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
