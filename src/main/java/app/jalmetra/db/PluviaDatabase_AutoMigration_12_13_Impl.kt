/*
 * Moves the schema from version 12 to 13 in two statements that must run in this order, because
 * the index refers to the table the first statement creates.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * AmazonGame table added.
 * Create the amazon_games table and its index.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_12_13_Impl : Migration(12, 13) {
    override fun migrate(connection: SQLiteConnection) {
        // Many columns carry defaults of empty text or 0, so inserts may omit them. `product_id`,
        // `title`, `is_installed`, `install_path`, `art_url`, `purchased_date` and `product_json`
        // have no default.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `amazon_games` (`app_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_id` TEXT NOT NULL, `entitlement_id` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `art_url` TEXT NOT NULL, `hero_url` TEXT NOT NULL DEFAULT '', `purchased_date` TEXT NOT NULL, `developer` TEXT NOT NULL DEFAULT '', `publisher` TEXT NOT NULL DEFAULT '', `release_date` TEXT NOT NULL DEFAULT '', `download_size` INTEGER NOT NULL DEFAULT 0, `install_size` INTEGER NOT NULL DEFAULT 0, `version_id` TEXT NOT NULL DEFAULT '', `product_sku` TEXT NOT NULL DEFAULT '', `last_played` INTEGER NOT NULL DEFAULT 0, `play_time_minutes` INTEGER NOT NULL DEFAULT 0, `product_json` TEXT NOT NULL)",
        )
        // The index is not unique, so duplicate `product_id` values are allowed. It only speeds up
        // lookups by that column.
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_amazon_games_product_id` ON `amazon_games` (`product_id`)",
        )
    }
}
