/*
 * Moves the schema from version 13 to 14 by adding `background_url` to `gog_games`.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * GOGGame: added background_url column.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_13_14_Impl : Migration(13, 14) {
    override fun migrate(connection: SQLiteConnection) {
        // Existing rows get the empty string, which NOT NULL requires as a default here.
        connection.execSQL("ALTER TABLE `gog_games` ADD COLUMN `background_url` TEXT NOT NULL DEFAULT ''")
    }
}
