package app.jalmetra.utils

import java.io.File
import java.util.Comparator

/** Highest numeric file name first. Internal to FexCodeMaps. */
internal class FexCodeMapsWriteSessionOptionsComparator : Comparator<File> { override fun compare(a: File, b: File): Int = compareValues(b.name.removeSuffix(".json").toLongOrNull() ?: 0L, a.name.removeSuffix(".json").toLongOrNull() ?: 0L) }
