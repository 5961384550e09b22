/*
 * Moves the schema from version 29 to 30 by adding `installed_dlc_ids` to `gog_games`.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_29_30_Impl : Migration(29, 30) {
    override fun migrate(connection: SQLiteConnection) {
        // Existing rows get the text '[]' rather than an empty string.
        connection.execSQL("ALTER TABLE `gog_games` ADD COLUMN `installed_dlc_ids` TEXT NOT NULL DEFAULT '[]'")
    }
}
