/*
 * Orders planned entries by absolute target path length, longest first, by comparing b before a.
 */
package app.jalmetra.mods

import java.util.Comparator

import kotlin.comparisons.compareValues

private class RollbackAppliedPlanLengthComparator : Comparator<ModPlannedEntry> {
    override fun compare(a: ModPlannedEntry, b: ModPlannedEntry): Int {
        return compareValues(b.target.absolutePath.length, a.target.absolutePath.length)
    }
}
