/*
 * Extends a primary ordering of planned files with a tie-break on source relative path, used only
 * when the primary comparator returns zero.
 */
package app.jalmetra.mods

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

private class MaterializationPlanThenByComparator(
    private val primary: Comparator<ModPlannedFile>,
) : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        // Lowercasing with Locale.ROOT makes the tie-break case-insensitive and independent of the
        // device locale.
        return compareValues(a.sourceRelativePath.lowercase(Locale.ROOT), b.sourceRelativePath.lowercase(Locale.ROOT))
    }
}
