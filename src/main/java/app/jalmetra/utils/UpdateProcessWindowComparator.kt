/*
 * Casts both untyped arguments to Triple and compares them by the Int in the third slot.
 */
package app.jalmetra.utils

import java.util.Comparator
import kotlin.comparisons.compareValues

// Sorts triples by their third value, descending
class UpdateProcessWindowComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        val aTyped = a as Triple<*, *, *>
        val bTyped = b as Triple<*, *, *>
        // Passing b before a reverses the natural order, and a null third value sorts last.
        return compareValues(bTyped.third as Int?, aTyped.third as Int?)
    }
}
