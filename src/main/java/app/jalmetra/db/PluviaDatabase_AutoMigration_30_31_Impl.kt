/*
 * Moves the schema from version 30 to 31 by creating `store_games` and then a unique index over
 * its `source` and `product_id` columns. The index needs the table to exist, so the order matters.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_30_31_Impl : Migration(30, 31) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `store_games` (`app_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `product_id` TEXT NOT NULL, `title` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `hero_url` TEXT NOT NULL, `developer` TEXT NOT NULL, `release_date` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `installed_version` TEXT NOT NULL, `latest_version` TEXT NOT NULL, `unsupported_reason` TEXT NOT NULL, `metadata` TEXT NOT NULL, `last_played` INTEGER NOT NULL)",
        )
        // Because the index is unique, it rejects a second row with the same source and product id
        // pair. A product id can repeat only across different sources.
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_store_games_source_product_id` ON `store_games` (`source`, `product_id`)",
        )
    }
}
