package app.jalmetra.theme

import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * Orders pairs by their first (Double) component, ascending.
 */
internal class ReflectionFadeComparator : Comparator<Any?> {
    /**
     * Any element that is not a Pair makes the cast throw ClassCastException. A null first
     * component sorts before every non-null one.
     */
    override fun compare(a: Any?, b: Any?): Int {
        @Suppress("UNCHECKED_CAST")
        return compareValues(
            (a as Pair<Double?, *>).first,
            (b as Pair<Double?, *>).first,
        )
    }
}
