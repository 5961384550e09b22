package app.jalmetra.ui.component.dialog

/** Default per-item value for list items: always null. */
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(item: Any?): Any? = null
}
