/*
 * Consults the wrapped comparator first and, only when it reports a tie, orders backups by file
 * name in descending order.
 */
package app.jalmetra.utils

import app.jalmetra.utils.CloudSaveBackupManager.SaveBackup

class CloudSaveBackupThenByDescendingComparator(
    private val second: Comparator<Pair<SaveBackup, Any>>
) : java.util.Comparator<Pair<SaveBackup, Any>> {
    override fun compare(p0: Pair<SaveBackup, Any>, p1: Pair<SaveBackup, Any>): Int {
        val compare = second.compare(p0, p1)
        if (compare != 0) {
            return compare
        }
        return compareValues(p1.first.file.name, p0.first.file.name)
    }
}
