package app.jalmetra.theme

import kotlin.comparisons.compareValues

/**
 * Falls back to comparing entry values in descending order when [thenByDescending] ties.
 */
internal class TranslateThenByDescending(
    private val thenByDescending: Comparator<MutableMap.MutableEntry<String, Any?>>,
) : Comparator<MutableMap.MutableEntry<String, Any?>> {
    override fun compare(a: MutableMap.MutableEntry<String, Any?>?, b: MutableMap.MutableEntry<String, Any?>?): Int {
        val prev = thenByDescending.compare(a, b)
        // Swapped arguments give descending values, so null values sort last. A value that is not
        // Comparable makes the cast throw.
        return if (prev == 0) compareValues(b!!.value as Comparable<*>?, a!!.value as Comparable<*>?) else prev
    }
}
