package app.jalmetra.utils

import java.io.File
import java.util.Comparator

/** Newest file first. Internal to FexCodeCaches. */
internal class FexCodeCachesLinkSessionMapsComparator : Comparator<File> { override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified()) }
