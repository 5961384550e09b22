/*
 * Moves the schema from version 27 to 28 by adding two integer columns, `is_vr_only` and
 * `is_vr_supported`, to `steam_app`. Each is 0 for existing rows.
 */
package app.jalmetra.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ktlint:standard:class-naming", "ktlint:standard:property-naming")
internal class PluviaDatabase_AutoMigration_27_28_Impl : Migration(27, 28) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `is_vr_only` INTEGER NOT NULL DEFAULT 0")
        connection.execSQL("ALTER TABLE `steam_app` ADD COLUMN `is_vr_supported` INTEGER NOT NULL DEFAULT 0")
    }
}
