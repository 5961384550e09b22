/*
 * Moves the schema from version 15 to 16 by adding `ufs_parse_version` to `steam_app`.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_15_16_Impl : Migration(15, 16) {
    override fun migrate(connection: SQLiteConnection) {
        // Every existing row starts at 0.
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `ufs_parse_version` INTEGER NOT NULL DEFAULT 0")
    }
}
