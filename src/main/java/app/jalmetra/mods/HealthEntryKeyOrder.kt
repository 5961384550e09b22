package app.jalmetra.mods

/** Orders map entries by their string key. */
internal class HealthEntryKeyOrder : Comparator<Map.Entry<String, Any>> {
    /**
     * String comparison is case-sensitive, so "Z" sorts before "a".
     */
    override fun compare(o1: Map.Entry<String, Any>, o2: Map.Entry<String, Any>): Int = compareValues(o1.key, o2.key)
}
