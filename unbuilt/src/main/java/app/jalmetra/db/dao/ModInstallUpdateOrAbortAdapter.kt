package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModInstall

class ModInstallUpdateOrAbortAdapter : EntityDeleteOrUpdateAdapter<ModInstall>() {
    /**
     * OR ABORT makes a constraint violation undo this one statement and throw. Earlier statements
     * in the same transaction are kept. If no row has this install_id, nothing changes.
     */
    protected override fun createQuery(): String = "UPDATE OR ABORT `mod_install` SET `install_id` = ?,`app_id` = ?,`source` = ?,`nexus_game_domain` = ?,`nexus_mod_id` = ?,`nexus_file_id` = ?,`mod_name` = ?,`file_name` = ?,`version` = ?,`size_bytes` = ?,`archive_path` = ?,`extracted_path` = ?,`enabled` = ?,`status` = ?,`created_at` = ?,`updated_at` = ?,`downloaded_at` = ?,`metadata_json` = ?,`archive_sha256` = ? WHERE `install_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ModInstall) {
        statement.bindText(1, entity.installId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.source)
        // Nullable Nexus fields are bound as SQL NULL rather than a placeholder value.
        val _tmpNexusGameDomain: String? = entity.nexusGameDomain
        if (_tmpNexusGameDomain == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpNexusGameDomain)
        }
        val _tmpNexusModId: Long? = entity.nexusModId
        if (_tmpNexusModId == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpNexusModId)
        }
        val _tmpNexusFileId: Long? = entity.nexusFileId
        if (_tmpNexusFileId == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpNexusFileId)
        }
        statement.bindText(7, entity.modName)
        statement.bindText(8, entity.fileName)
        statement.bindText(9, entity.version)
        statement.bindLong(10, entity.sizeBytes)
        statement.bindText(11, entity.archivePath)
        statement.bindText(12, entity.extractedPath)
        // Stored as 1 or 0.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.status)
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.downloadedAt)
        statement.bindText(18, entity.metadataJson)
        statement.bindText(19, entity.archiveSha256)
        // Parameter 20 feeds the WHERE clause. It uses the same installId as SET, so the key never
        // changes and the row is found by its current id.
        statement.bindText(20, entity.installId)
    }
}
