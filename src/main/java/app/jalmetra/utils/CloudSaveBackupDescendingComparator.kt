package app.jalmetra.utils

import app.jalmetra.utils.CloudSaveBackupManager.SaveBackup

class CloudSaveBackupDescendingComparator : java.util.Comparator<Pair<SaveBackup, String>> {
    override fun compare(p0: Pair<SaveBackup, String>, p1: Pair<SaveBackup, String>): Int {
        // Arguments are swapped so newer createdAt sorts first; the String is ignored.
        val byCreatedAt = compareValues(p1.first.createdAt, p0.first.createdAt)
        return byCreatedAt
    }
}
