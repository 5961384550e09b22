package app.jalmetra.utils

import android.content.Context

import java.nio.file.Path

/**
 * Holds the arguments so backupLocked can run later as a plain function value.
 */
internal class CloudSaveBackupTask(
    private val context: Context,
    private val provider: String,
    private val gameId: String,
    private val roots: List<Path>,
    private val kind: CloudSaveBackupManager.Kind,
) : () -> Path? {
    override fun invoke(): Path? =
        CloudSaveBackupManager.backupLocked(context, provider, gameId, roots, kind)
}
