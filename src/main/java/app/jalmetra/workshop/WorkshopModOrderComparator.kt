/*
 * Orders ids by their mapped position, and unmapped ids sort after every mapped one.
 */
package app.jalmetra.workshop

private class WorkshopModOrderComparator(
    private val orderByRainWorldId: LinkedHashMap<String, Int>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // For example, a mapped to 3 and b unmapped compare 3 against Int.MAX_VALUE, so a comes
        // first.
        val orderA = orderByRainWorldId[a] ?: Int.MAX_VALUE
        val orderB = orderByRainWorldId[b] ?: Int.MAX_VALUE
        return orderA.compareTo(orderB)
    }
}
