package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModProfileInstallState

class ModProfileInstallStateInsertAdapter : EntityInsertAdapter<ModProfileInstallState>() {
    /**
     * INSERT OR REPLACE deletes any existing row that clashes on a unique or primary key and
     * inserts this one, so saving again overwrites instead of failing.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_profile_install_state` (`profile_id`,`install_id`,`app_id`,`enabled`,`priority`,`updated_at`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModProfileInstallState) {
        statement.bindText(1, entity.profileId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.appId)
        // SQLite has no boolean type, so enabled is stored as 1 or 0.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.priority.toLong())
        statement.bindLong(6, entity.updatedAt)
    }
}
