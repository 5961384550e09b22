package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfile

class ModProfileInsertAdapter : EntityInsertAdapter<ModProfile>() {
    /**
     * A plain INSERT that fails on a profile_id already present; it never overwrites an existing
     * profile.
     */
    protected override fun createQuery(): String = "INSERT INTO `mod_profile` (`profile_id`,`app_id`,`name`,`active`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfile) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.name)
        // active is stored as 1 or 0.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.updatedAt)
    }
}
