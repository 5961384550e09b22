/*
 * Moves the schema from version 20 to 21 by creating `steam_file_hash_cache`.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_20_21_Impl : Migration(20, 21) {
    override fun migrate(connection: SQLiteConnection) {
        // Each row holds a file's size, modification time and a `sha` blob. The composite key
        // permits only one row per app id and absolute path.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `steam_file_hash_cache` (`appId` INTEGER NOT NULL, `absPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `mtimeMillis` INTEGER NOT NULL, `sha` BLOB NOT NULL, PRIMARY KEY(`appId`, `absPath`))",
        )
    }
}
