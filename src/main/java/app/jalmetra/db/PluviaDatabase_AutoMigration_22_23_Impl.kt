package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * EULAs of Steam apps.
 */
@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_22_23_Impl : Migration(22, 23) {
    override fun migrate(connection: SQLiteConnection) {
        // Existing steam_app rows read the empty JSON list until their product info is fetched
        // again.
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `eulas` TEXT NOT NULL DEFAULT '[]'")
    }
}
