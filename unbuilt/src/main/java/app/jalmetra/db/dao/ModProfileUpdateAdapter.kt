package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfile

class ModProfileUpdateAdapter : EntityDeleteOrUpdateAdapter<ModProfile>() {
    /**
     * Rows are matched on profile_id. If no row matches, nothing changes. SQLite's default ABORT
     * handles constraint violations.
     */
    protected override fun createQuery(): String = "UPDATE `mod_profile` SET `profile_id` = ?,`app_id` = ?,`name` = ?,`active` = ?,`created_at` = ?,`updated_at` = ? WHERE `profile_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfile) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.name)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
        // The same profileId that SET writes, so the primary key stays unchanged.
        statement.bindText(7, entity.profileId)
    }
}
