/*
 * Orders planned files by their normalized target key alone, so entries with equal keys compare as
 * equal.
 */
package app.jalmetra.mods

import java.util.Comparator

import kotlin.comparisons.compareValues

private class MaterializationPlanKeyComparator : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int {
        return compareValues(a.normalizedTargetKey, b.normalizedTargetKey)
    }
}
