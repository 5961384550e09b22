package app.jalmetra.db.dao

import androidx.room.Dao

/**
 * Steam downloads in progress with their DLC choice and branch (`downloading_app_info`).
 */
@Dao
interface DownloadingAppInfoDao
