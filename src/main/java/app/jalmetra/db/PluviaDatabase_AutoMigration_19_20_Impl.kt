/*
 * Moves the schema from version 19 to 20 by adding `custom_install_path` to `app_info`. Rows
 * present before the upgrade hold an empty string.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_19_20_Impl : Migration(19, 20) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `app_info` ADD COLUMN `custom_install_path` TEXT NOT NULL DEFAULT ''")
    }
}
