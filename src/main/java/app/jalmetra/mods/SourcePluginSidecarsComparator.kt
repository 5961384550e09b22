/*
 * Orders files by lowercased name using the root locale, so ordering ignores case and device
 * locale.
 */
package app.jalmetra.mods

import java.io.File
import java.util.Locale

internal object SourcePluginSidecarsComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int =
        compareValues(left.name.lowercase(Locale.ROOT), right.name.lowercase(Locale.ROOT))
}
