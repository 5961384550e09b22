package app.jalmetra.ui.screen.settings

/** Content type lookup for the list; every item uses the default (null) content type. */
class ItemsIndexedTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {

    /**
     * The lookup still throws IndexOutOfBoundsException on a bad index, though its value is
     * discarded.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
