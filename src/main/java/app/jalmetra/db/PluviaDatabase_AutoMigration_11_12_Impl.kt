/*
 * Moves the schema from version 11 to 12 by creating the `epic_games` table. Each row stores
 * catalog identity, install state, sizes, artwork links, offline and cloud-save flags, DLC
 * linkage, descriptive text and play statistics.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_11_12_Impl : Migration(11, 12) {
    override fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS leaves an already present table untouched, and its columns are not checked
        // against this list. `id` is an auto-incremented key. No other column has a DEFAULT, so
        // every insert must supply all of their values.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `epic_games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` TEXT NOT NULL, `app_name` TEXT NOT NULL, `title` TEXT NOT NULL, `namespace` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `platform` TEXT NOT NULL, `version` TEXT NOT NULL, `executable` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `download_size` INTEGER NOT NULL, `art_cover` TEXT NOT NULL, `art_square` TEXT NOT NULL, `art_logo` TEXT NOT NULL, `art_portrait` TEXT NOT NULL, `can_run_offline` INTEGER NOT NULL, `requires_ot` INTEGER NOT NULL, `cloud_save_enabled` INTEGER NOT NULL, `save_folder` TEXT NOT NULL, `third_party_managed_app` TEXT NOT NULL, `is_ea_managed` INTEGER NOT NULL, `is_dlc` INTEGER NOT NULL, `base_game_app_name` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `genres` TEXT NOT NULL, `tags` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `eos_catalog_item_id` TEXT NOT NULL, `eos_app_id` TEXT NOT NULL)",
        )
    }
}
