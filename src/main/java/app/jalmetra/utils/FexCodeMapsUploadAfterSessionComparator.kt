package app.jalmetra.utils

import java.io.File
import java.util.Comparator

/** Newest first. Internal to FexCodeMaps. */
internal class FexCodeMapsUploadAfterSessionComparator : Comparator<File> { override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified()) }
