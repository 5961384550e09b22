/*
 * Moves the schema from version 18 to 19 by adding `recovered_install_size_bytes` to `app_info`,
 * with existing rows set to 0.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_18_19_Impl : Migration(18, 19) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `app_info` ADD COLUMN `recovered_install_size_bytes` INTEGER NOT NULL DEFAULT 0")
    }
}
