/*
 * Orders files by name read as a number, largest first; names that aren't numbers count as zero.
 */
package app.jalmetra.service.ea

import java.io.File
import java.util.Comparator

class ApplyPullSortedByDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        (b.name.toLongOrNull() ?: 0L).compareTo(a.name.toLongOrNull() ?: 0L)
}
