package app.jalmetra.service.ubisoft

import android.content.Context

import java.io.File

/**
 * Local backups of a game's Ubisoft saves, made before a pull overwrites them. A backup is best
 * effort (its failures are logged where they happen), so the pull always goes on.
 */
internal object UbisoftSaveBackup {
    suspend fun backup(context: Context, appId: Int, saveDir: File, files: List<File>): Unit? =
        backupSaveFiles(context, appId, saveDir, files)
}
