/*
 * Sorts files by name in descending order, so "b" comes before "a".
 */
package app.jalmetra.optimize

import java.io.File

class TrialRunNewestFirstComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o2.name, o1.name)
}
