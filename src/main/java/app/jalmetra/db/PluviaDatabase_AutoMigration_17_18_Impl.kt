/*
 * Moves the schema from version 17 to 18 by adding three workshop-related columns to `steam_app`.
 * It uses one ALTER per column, because SQLite adds only one column per ALTER TABLE statement.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_17_18_Impl : Migration(17, 18) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `workshop_mods` INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `enabled_workshop_item_ids` TEXT NOT NULL DEFAULT ''")
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `workshop_download_pending` INTEGER NOT NULL DEFAULT 0")
    }
}
