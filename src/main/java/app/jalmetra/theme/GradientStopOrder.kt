package app.jalmetra.theme

import java.util.ArrayList
import java.util.Comparator

/** Orders gradient stop indices by their stop position. */
class GradientStopOrder(val stops: ArrayList<Float?>) : Comparator<Int> {
    /**
     * compareValues sorts a null position before any number.
     */
    override fun compare(indexA: Int, indexB: Int): Int = compareValues(stops[indexA], stops[indexB])
}
