/*
 * Wraps restoreLocked for one backup as a plain Boolean function value, turning any ordinary
 * exception into a logged warning and a false result.
 */
package app.jalmetra.utils

import android.content.Context

import app.jalmetra.utils.CloudSaveBackupManager.SaveBackup

import java.util.concurrent.CancellationException

import timber.log.Timber

internal class CloudSaveRestoreTask(
    private val context: Context,
    private val backup: SaveBackup,
) : () -> Boolean {
    override fun invoke(): Boolean = try {
        CloudSaveBackupManager.restoreLocked(context, backup)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Timber.tag("SaveBackups")
            .w(error, "Save restore failed for ${backup.provider}/${backup.gameId} from ${backup.file.name}")
        false
    }
}
