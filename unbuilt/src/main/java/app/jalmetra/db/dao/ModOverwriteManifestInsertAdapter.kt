package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModOverwriteManifest

class ModOverwriteManifestInsertAdapter : EntityInsertAdapter<ModOverwriteManifest>() {
    /**
     * A manifestId of 0 becomes NULL through nullif, so SQLite can assign the id. Any other id
     * goes through OR REPLACE and overwrites the row that already has that id.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_overwrite_manifest` (`manifest_id`,`install_id`,`target_path`,`backup_path`,`original_hash`,`original_size`,`original_mtime`,`installed_hash`,`installed_size`,`installed_mtime`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModOverwriteManifest) {
        // Bound unchanged; the SQL itself turns 0 into NULL.
        statement.bindLong(1, entity.manifestId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.targetPath)
        statement.bindText(4, entity.backupPath)
        statement.bindText(5, entity.originalHash)
        statement.bindLong(6, entity.originalSize)
        statement.bindLong(7, entity.originalMtime)
        statement.bindText(8, entity.installedHash)
        statement.bindLong(9, entity.installedSize)
        statement.bindLong(10, entity.installedMtime)
        statement.bindLong(11, entity.timestamp)
    }
}
