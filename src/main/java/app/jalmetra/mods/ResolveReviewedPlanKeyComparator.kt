/*
 * Orders planned files by normalized target key only; equal keys compare equal and are left
 * unresolved.
 */
package app.jalmetra.mods

import java.util.Comparator

import kotlin.comparisons.compareValues

private class ResolveReviewedPlanKeyComparator : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int {
        return compareValues(a.normalizedTargetKey, b.normalizedTargetKey)
    }
}
