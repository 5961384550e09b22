/*
 * Orders files by their names read as numbers, largest first, so "100" comes before "20"; a name
 * that isn't a whole number counts as zero.
 */
package app.jalmetra.service.ubisoft

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

internal class UbisoftCloudSavesManagerApplyPullComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val d2 = o2.name.toLongOrNull() ?: 0L
        val d1 = o1.name.toLongOrNull() ?: 0L
        return compareValues(d2, d1)
    }
}
