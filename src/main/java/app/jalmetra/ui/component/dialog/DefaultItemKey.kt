package app.jalmetra.ui.component.dialog

// Default per-item key selector that yields no key.
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always null, so rows that use this default carry no identity key of their own.
     */
    override fun invoke(item: Any?): Nothing? = null
}
