/*
 * Orders files by last-modified time, newest first, by comparing the second file's timestamp
 * against the first's.
 */
package app.jalmetra.service.ubisoft

import java.io.File
import java.util.Comparator

import kotlin.comparisons.compareValues

internal class UbisoftCloudSavesManagerKeepRemoteComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        val d2 = o2.lastModified()
        val d1 = o1.lastModified()
        return compareValues(d2, d1)
    }
}
