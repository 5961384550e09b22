package app.jalmetra.utils

import android.content.Context

/**
 * Holds the arguments so backupLocked can run later as a plain function value; true when a
 * backup was written.
 */
internal class CloudSaveBackupTask(
    private val context: Context,
    private val provider: String,
    private val gameId: String,
    private val roots: List<CloudSaveBackupManager.BackupRoot>,
    private val kind: CloudSaveBackupManager.Kind,
) : () -> Boolean {
    override fun invoke(): Boolean =
        CloudSaveBackupManager.backupLocked(context, provider, gameId, roots, kind) == CloudSaveBackupManager.Outcome.WRITTEN
}
