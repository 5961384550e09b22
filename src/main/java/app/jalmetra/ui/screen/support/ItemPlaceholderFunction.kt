package app.jalmetra.ui.screen.support

private class ItemPlaceholderFunction(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Touches the item to bounds-check the index; items have no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        // Every in-range index gives null.
        return null
    }
}
