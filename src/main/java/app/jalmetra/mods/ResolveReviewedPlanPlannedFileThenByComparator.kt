/*
 * Adds a case-insensitive tie-break on source relative path to a primary ordering of planned mod
 * files.
 */
package app.jalmetra.mods

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

private class ResolveReviewedPlanPlannedFileThenByComparator(
    private val primary: Comparator<PlannedModFile>,
) : Comparator<PlannedModFile> {
    override fun compare(a: PlannedModFile, b: PlannedModFile): Int {
        val first = primary.compare(a, b)
        if (first != 0) return first
        // Root-locale lowercasing gives the same order whatever the device locale.
        return compareValues(a.sourceRelativePath.lowercase(Locale.ROOT), b.sourceRelativePath.lowercase(Locale.ROOT))
    }
}
