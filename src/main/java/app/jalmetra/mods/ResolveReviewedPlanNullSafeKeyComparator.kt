/*
 * Orders planned mod files by normalized target key, treating a null key as empty so null keys
 * sort before others.
 */
package app.jalmetra.mods

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ResolveReviewedPlanNullSafeKeyComparator : Comparator<PlannedModFile> {
    override fun compare(a: PlannedModFile, b: PlannedModFile): Int {
        return compareValues(a.normalizedTargetKey ?: "", b.normalizedTargetKey ?: "")
    }
}
