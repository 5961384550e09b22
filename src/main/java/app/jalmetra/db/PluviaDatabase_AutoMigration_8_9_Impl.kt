/*
 * Moves the schema from version 8 to 9 by creating `gog_games`. Later migrations in this package
 * add more columns to it.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * GOG table added.
 * Creates the gog_games table used to track GOG library state and installs.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_8_9_Impl : Migration(8, 9) {
    override fun migrate(connection: SQLiteConnection) {
        // `epic_games`, `amazon_games` and `store_games` use auto-incremented keys, but here `id`
        // is a text key the caller supplies. No column has a default, so each insert must give
        // every value.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `gog_games` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `slug` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `install_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `image_url` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `genres` TEXT NOT NULL, `languages` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
    }
}
