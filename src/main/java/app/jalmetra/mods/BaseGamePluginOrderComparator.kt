/*
 * Orders files by the index mapped to their lowercased name; unmapped names get Int.MAX_VALUE, so
 * they sort last and tie together.
 */
package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

internal class BaseGamePluginOrderComparator(
    private val order: Map<String, Int>,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aIndex = order[a.name.lowercase()] ?: Int.MAX_VALUE
        val bIndex = order[b.name.lowercase()] ?: Int.MAX_VALUE
        return compareValues(aIndex, bIndex)
    }
}
