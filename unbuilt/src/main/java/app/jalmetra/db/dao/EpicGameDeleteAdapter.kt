package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.EpicGame

class EpicGameDeleteAdapter : EntityDeleteOrUpdateAdapter<EpicGame>() {
    /**
     * Matches on id alone; other EpicGame fields play no part in the delete.
     */
    override fun createQuery(): String = "DELETE FROM `epic_games` WHERE `id` = ?"
    override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        statement.bindLong(1, entity.id.toLong())
    }
}
