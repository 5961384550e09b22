/*
 * Moves the schema from version 21 to 22 by adding `vertical_cover_url` to `gog_games`, defaulting
 * existing rows to an empty string.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_21_22_Impl : Migration(21, 22) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `gog_games` ADD COLUMN `vertical_cover_url` TEXT NOT NULL DEFAULT ''")
    }
}
