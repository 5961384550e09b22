package app.jalmetra.utils

import app.jalmetra.utils.CloudSaveBackupManager.SaveBackup

class CloudSaveBackupDescendingComparator : java.util.Comparator<Pair<SaveBackup, Any>> {
    override fun compare(p0: Pair<SaveBackup, Any>, p1: Pair<SaveBackup, Any>): Int {
        // Arguments are swapped so newer createdAt sorts first; the second element is ignored.
        val byCreatedAt = compareValues(p1.first.createdAt, p0.first.createdAt)
        return byCreatedAt
    }
}
