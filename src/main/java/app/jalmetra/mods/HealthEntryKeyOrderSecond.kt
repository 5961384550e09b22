package app.jalmetra.mods

/** Orders map entries by their string key. */
internal class HealthEntryKeyOrderSecond : Comparator<Map.Entry<String, Any>> {
    /**
     * Same ordering as HealthEntryKeyOrder: uppercase ASCII keys precede lowercase ones.
     */
    override fun compare(o1: Map.Entry<String, Any>, o2: Map.Entry<String, Any>): Int = compareValues(o1.key, o2.key)
}
