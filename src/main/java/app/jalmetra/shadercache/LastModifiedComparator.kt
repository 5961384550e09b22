package app.jalmetra.shadercache

import java.io.File

// Orders files by last-modified time, oldest first.
internal class LastModifiedComparator : Comparator<File> {
    /**
     * Missing files report 0 from lastModified, so they sort first.
     */
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
