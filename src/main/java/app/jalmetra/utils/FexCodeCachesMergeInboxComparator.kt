package app.jalmetra.utils

import java.io.File
import java.util.Comparator

/** Name order. Internal to FexCodeCaches. */
internal class FexCodeCachesMergeInboxComparator : Comparator<File> { override fun compare(a: File, b: File): Int = compareValues(a.name, b.name) }
