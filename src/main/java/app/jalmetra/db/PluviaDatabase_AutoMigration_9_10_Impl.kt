package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Play history shared by every store's games, keyed by the app id text ("STEAM_440").
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_9_10_Impl : Migration(9, 10) {
    override fun migrate(connection: SQLiteConnection) {
        // The key is TEXT because it carries the store prefix; last_played reads 0 until a game is
        // played.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `library_play_history` (`app_id` TEXT NOT NULL, `last_played` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`app_id`))",
        )
    }
}
