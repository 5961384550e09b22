/*
 * Breaks ties left by the wrapped comparator by comparing lowercased file names, so the wrapped
 * comparator's result always takes precedence.
 */
package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

internal class BaseGamePluginNameComparator(
    private val previous: Comparator<File>,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val previousCmp = previous.compare(a, b)
        return if (previousCmp != 0) previousCmp else compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
