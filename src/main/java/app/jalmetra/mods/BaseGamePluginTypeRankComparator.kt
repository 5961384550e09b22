/*
 * Compares files by BethesdaPluginManager.pluginTypeRank of their names, lower rank first, but
 * only when the wrapped comparator reports a tie.
 */
package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

internal class BaseGamePluginTypeRankComparator(
    private val previous: Comparator<File>,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val previousCmp = previous.compare(a, b)
        return if (previousCmp != 0) {
            previousCmp
        } else {
            compareValues(BethesdaPluginManager.pluginTypeRank(a.name), BethesdaPluginManager.pluginTypeRank(b.name))
        }
    }
}
