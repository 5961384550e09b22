/*
 * Hands the existing save files to CloudSaveBackupManager as one root labelled "saves", filed
 * under "ubisoft" and the app id as text.
 */
package app.jalmetra.service.ubisoft

import android.content.Context

import app.jalmetra.utils.CloudSaveBackupManager

import java.io.File

internal suspend fun backupSaveFiles(context: Context, appId: Int, saveDir: File, existingSaves: List<File>) {
    CloudSaveBackupManager.backup(
        context, "ubisoft", appId.toString(),
        listOf(CloudSaveBackupManager.BackupRoot("saves", saveDir, existingSaves)),
    )
}
