/*
 * Moves the schema from version 10 to 11 with a single column addition to `gog_games`.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Exclude flag added to GOG games.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_10_11_Impl : Migration(10, 11) {
    override fun migrate(connection: SQLiteConnection) {
        // SQLite requires a non-null default when adding a NOT NULL column, so existing rows are
        // filled with 0.
        connection.execSQL("ALTER TABLE `gog_games` ADD COLUMN `exclude` INTEGER NOT NULL DEFAULT 0")
    }
}
