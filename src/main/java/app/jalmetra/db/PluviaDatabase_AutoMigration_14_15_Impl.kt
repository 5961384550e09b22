/*
 * Moves the schema from version 14 to 15. Both `app_info` and `downloading_app_info` gain a
 * `branch` column, and a new table keyed by app id and branch name holds a password for each pair.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_14_15_Impl : Migration(14, 15) {
    override fun migrate(connection: SQLiteConnection) {
        // Rows present before the upgrade are assigned 'public'.
        connection.execSQL("ALTER TABLE `app_info` ADD COLUMN `branch` TEXT NOT NULL DEFAULT 'public'")
        connection.execSQL("ALTER TABLE `downloading_app_info` ADD COLUMN `branch` TEXT NOT NULL DEFAULT 'public'")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_unlocked_branch` (`appId` INTEGER NOT NULL, `branchName` TEXT NOT NULL, `password` TEXT NOT NULL, PRIMARY KEY(`appId`, `branchName`))")
    }
}
