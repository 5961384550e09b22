/*
 * Orders Scheduled entries by ascending dueMs, so earlier ones sort first; equal due times compare
 * as equal.
 */
package app.jalmetra.steamcontroller

internal class ScheduledDueComparator : Comparator<ProfileInterpreter.Scheduled> {
    override fun compare(o1: ProfileInterpreter.Scheduled, o2: ProfileInterpreter.Scheduled): Int =
        compareValues(o1.dueMs, o2.dueMs)
}
