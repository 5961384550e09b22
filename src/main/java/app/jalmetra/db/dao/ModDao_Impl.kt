package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState

import kotlin.reflect.KClass

/**
 * Implements ModDao over the five mod tables. Installs and profiles are written by upsert (a plain
 * INSERT, then a plain UPDATE of the same key when the insert hits it); states, recipes and
 * manifests by INSERT OR REPLACE.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class ModDao_Impl(
  __db: RoomDatabase,
) : ModDao {
  private val __db: RoomDatabase

  private val __updateAdapterOfModInstall: EntityDeleteOrUpdateAdapter<ModInstall>

  private val __upsertAdapterOfModInstall: EntityUpsertAdapter<ModInstall>

  private val __upsertAdapterOfModProfile: EntityUpsertAdapter<ModProfile>

  private val __insertAdapterOfModProfileInstallState: EntityInsertAdapter<ModProfileInstallState>

  private val __insertAdapterOfModPlacementRecipe: EntityInsertAdapter<ModPlacementRecipe>

  private val __insertAdapterOfModOverwriteManifest: EntityInsertAdapter<ModOverwriteManifest>
  init {
    this.__db = __db
    this.__updateAdapterOfModInstall = object : EntityDeleteOrUpdateAdapter<ModInstall>() {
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
    this.__upsertAdapterOfModInstall = EntityUpsertAdapter<ModInstall>(object : EntityInsertAdapter<ModInstall>() {
      /**
       * A plain INSERT with no conflict clause. An existing install_id makes it throw instead of
       * replacing the row. The column order must match the bind indexes 1 to 19.
       */
      protected override fun createQuery(): String = "INSERT INTO `mod_install` (`install_id`,`app_id`,`source`,`nexus_game_domain`,`nexus_mod_id`,`nexus_file_id`,`mod_name`,`file_name`,`version`,`size_bytes`,`archive_path`,`extracted_path`,`enabled`,`status`,`created_at`,`updated_at`,`downloaded_at`,`metadata_json`,`archive_sha256`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ModInstall) {
        statement.bindText(1, entity.installId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.source)
        // Null Nexus domain, mod id and file id are stored as SQL NULL, for installs with no Nexus
        // link.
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
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.status)
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.downloadedAt)
        statement.bindText(18, entity.metadataJson)
        statement.bindText(19, entity.archiveSha256)
      }
    }, object : EntityDeleteOrUpdateAdapter<ModInstall>() {
      /**
       * With no conflict clause, SQLite's default ABORT applies, so this behaves like the OR ABORT
       * update. An unknown install_id updates zero rows.
       */
      protected override fun createQuery(): String = "UPDATE `mod_install` SET `install_id` = ?,`app_id` = ?,`source` = ?,`nexus_game_domain` = ?,`nexus_mod_id` = ?,`nexus_file_id` = ?,`mod_name` = ?,`file_name` = ?,`version` = ?,`size_bytes` = ?,`archive_path` = ?,`extracted_path` = ?,`enabled` = ?,`status` = ?,`created_at` = ?,`updated_at` = ?,`downloaded_at` = ?,`metadata_json` = ?,`archive_sha256` = ? WHERE `install_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ModInstall) {
        statement.bindText(1, entity.installId)
        statement.bindText(2, entity.appId)
        statement.bindText(3, entity.source)
        // Missing Nexus values are stored as SQL NULL, not 0 or an empty string.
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
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        statement.bindText(14, entity.status)
        statement.bindLong(15, entity.createdAt)
        statement.bindLong(16, entity.updatedAt)
        statement.bindLong(17, entity.downloadedAt)
        statement.bindText(18, entity.metadataJson)
        statement.bindText(19, entity.archiveSha256)
        // The WHERE parameter reuses installId, so SET rewrites the key to its own value and can
        // never move the row to another id.
        statement.bindText(20, entity.installId)
      }
    })
    this.__upsertAdapterOfModProfile = EntityUpsertAdapter<ModProfile>(object : EntityInsertAdapter<ModProfile>() {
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
    }, object : EntityDeleteOrUpdateAdapter<ModProfile>() {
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
    })
    this.__insertAdapterOfModProfileInstallState = object : EntityInsertAdapter<ModProfileInstallState>() {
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
    this.__insertAdapterOfModPlacementRecipe = object : EntityInsertAdapter<ModPlacementRecipe>() {
      /**
       * nullif(?, 0) sends a recipeId of 0 as NULL, so SQLite assigns the id if recipe_id is an
       * integer primary key. A nonzero id replaces the row that already has that id.
       */
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_placement_recipe` (`recipe_id`,`install_id`,`source_subpath`,`target_root`,`target_relative_path`,`target_file_name`,`mode`,`strip_prefix_segments`,`include_source_directory`,`enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ModPlacementRecipe) {
        statement.bindLong(1, entity.recipeId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.sourceSubpath)
        statement.bindText(4, entity.targetRoot)
        statement.bindText(5, entity.targetRelativePath)
        statement.bindText(6, entity.targetFileName)
        statement.bindText(7, entity.mode)
        statement.bindLong(8, entity.stripPrefixSegments.toLong())
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (entity.includeSourceDirectory) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfModOverwriteManifest = object : EntityInsertAdapter<ModOverwriteManifest>() {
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
  }

  /**
   * Writes run on a writable connection inside a transaction, so the insert and the update that
   * may follow it commit together.
   */
  public override suspend fun upsertInstall(install: ModInstall): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfModInstall.upsert(_connection, install)
  }

  public override suspend fun updateInstall(install: ModInstall): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfModInstall.handle(_connection, install)
  }

  /**
   * Reads take a read-only connection without a transaction. Columns are found by name; the
   * three nexus columns are the only nullable ones and read back as null.
   */
  public override suspend fun getInstall(installId: String): ModInstall? {
    val _sql: String = "SELECT * FROM mod_install WHERE install_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, installId)
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfNexusGameDomain: Int = getColumnIndexOrThrow(_stmt, "nexus_game_domain")
        val _columnIndexOfNexusModId: Int = getColumnIndexOrThrow(_stmt, "nexus_mod_id")
        val _columnIndexOfNexusFileId: Int = getColumnIndexOrThrow(_stmt, "nexus_file_id")
        val _columnIndexOfModName: Int = getColumnIndexOrThrow(_stmt, "mod_name")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "size_bytes")
        val _columnIndexOfArchivePath: Int = getColumnIndexOrThrow(_stmt, "archive_path")
        val _columnIndexOfExtractedPath: Int = getColumnIndexOrThrow(_stmt, "extracted_path")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloaded_at")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfArchiveSha256: Int = getColumnIndexOrThrow(_stmt, "archive_sha256")
        val _result: ModInstall?
        if (_stmt.step()) {
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpAppId: String
          _tmpAppId = _stmt.getText(_columnIndexOfAppId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpNexusGameDomain: String?
          if (_stmt.isNull(_columnIndexOfNexusGameDomain)) {
            _tmpNexusGameDomain = null
          } else {
            _tmpNexusGameDomain = _stmt.getText(_columnIndexOfNexusGameDomain)
          }
          val _tmpNexusModId: Long?
          if (_stmt.isNull(_columnIndexOfNexusModId)) {
            _tmpNexusModId = null
          } else {
            _tmpNexusModId = _stmt.getLong(_columnIndexOfNexusModId)
          }
          val _tmpNexusFileId: Long?
          if (_stmt.isNull(_columnIndexOfNexusFileId)) {
            _tmpNexusFileId = null
          } else {
            _tmpNexusFileId = _stmt.getLong(_columnIndexOfNexusFileId)
          }
          val _tmpModName: String
          _tmpModName = _stmt.getText(_columnIndexOfModName)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpArchivePath: String
          _tmpArchivePath = _stmt.getText(_columnIndexOfArchivePath)
          val _tmpExtractedPath: String
          _tmpExtractedPath = _stmt.getText(_columnIndexOfExtractedPath)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpArchiveSha256: String
          _tmpArchiveSha256 = _stmt.getText(_columnIndexOfArchiveSha256)
          _result = ModInstall(_tmpInstallId,_tmpAppId,_tmpSource,_tmpNexusGameDomain,_tmpNexusModId,_tmpNexusFileId,_tmpModName,_tmpFileName,_tmpVersion,_tmpSizeBytes,_tmpArchivePath,_tmpExtractedPath,_tmpEnabled,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDownloadedAt,_tmpMetadataJson,_tmpArchiveSha256)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getInstallsForApp(appId: String): List<ModInstall> {
    val _sql: String = "SELECT * FROM mod_install WHERE app_id = ? ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, appId)
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfNexusGameDomain: Int = getColumnIndexOrThrow(_stmt, "nexus_game_domain")
        val _columnIndexOfNexusModId: Int = getColumnIndexOrThrow(_stmt, "nexus_mod_id")
        val _columnIndexOfNexusFileId: Int = getColumnIndexOrThrow(_stmt, "nexus_file_id")
        val _columnIndexOfModName: Int = getColumnIndexOrThrow(_stmt, "mod_name")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "file_name")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "size_bytes")
        val _columnIndexOfArchivePath: Int = getColumnIndexOrThrow(_stmt, "archive_path")
        val _columnIndexOfExtractedPath: Int = getColumnIndexOrThrow(_stmt, "extracted_path")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDownloadedAt: Int = getColumnIndexOrThrow(_stmt, "downloaded_at")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadata_json")
        val _columnIndexOfArchiveSha256: Int = getColumnIndexOrThrow(_stmt, "archive_sha256")
        val _result: MutableList<ModInstall> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModInstall
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpAppId: String
          _tmpAppId = _stmt.getText(_columnIndexOfAppId)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpNexusGameDomain: String?
          if (_stmt.isNull(_columnIndexOfNexusGameDomain)) {
            _tmpNexusGameDomain = null
          } else {
            _tmpNexusGameDomain = _stmt.getText(_columnIndexOfNexusGameDomain)
          }
          val _tmpNexusModId: Long?
          if (_stmt.isNull(_columnIndexOfNexusModId)) {
            _tmpNexusModId = null
          } else {
            _tmpNexusModId = _stmt.getLong(_columnIndexOfNexusModId)
          }
          val _tmpNexusFileId: Long?
          if (_stmt.isNull(_columnIndexOfNexusFileId)) {
            _tmpNexusFileId = null
          } else {
            _tmpNexusFileId = _stmt.getLong(_columnIndexOfNexusFileId)
          }
          val _tmpModName: String
          _tmpModName = _stmt.getText(_columnIndexOfModName)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpArchivePath: String
          _tmpArchivePath = _stmt.getText(_columnIndexOfArchivePath)
          val _tmpExtractedPath: String
          _tmpExtractedPath = _stmt.getText(_columnIndexOfExtractedPath)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDownloadedAt: Long
          _tmpDownloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt)
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpArchiveSha256: String
          _tmpArchiveSha256 = _stmt.getText(_columnIndexOfArchiveSha256)
          _item = ModInstall(_tmpInstallId,_tmpAppId,_tmpSource,_tmpNexusGameDomain,_tmpNexusModId,_tmpNexusFileId,_tmpModName,_tmpFileName,_tmpVersion,_tmpSizeBytes,_tmpArchivePath,_tmpExtractedPath,_tmpEnabled,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpDownloadedAt,_tmpMetadataJson,_tmpArchiveSha256)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateInstallStatus(installId: String, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE mod_install SET status = ? WHERE install_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, installId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Bind order follows the SQL: enabled (as 1 or 0), status, then the install id of the WHERE.
   */
  public override suspend fun updateInstallEnabled(installId: String, enabled: Boolean, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE mod_install SET enabled = ?, status = ? WHERE install_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, status)
      _argIndex = 3
      _stmt.bindText(_argIndex, installId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * With foreign keys on (onOpen), the delete also removes the install's profile states,
   * recipes and overwrite manifests.
   */
  public override suspend fun deleteInstall(installId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM mod_install WHERE install_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, installId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun upsertProfile(profile: ModProfile): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfModProfile.upsert(_connection, profile)
  }

  public override suspend fun getProfilesForApp(appId: String): List<ModProfile> {
    val _sql: String = "SELECT * FROM mod_profile WHERE app_id = ? ORDER BY created_at ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, appId)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profile_id")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ModProfile> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModProfile
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpAppId: String
          _tmpAppId = _stmt.getText(_columnIndexOfAppId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ModProfile(_tmpProfileId,_tmpAppId,_tmpName,_tmpActive,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertProfileInstallStates(states: List<ModProfileInstallState>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModProfileInstallState.insert(_connection, states)
  }

  public override suspend fun getProfileInstallStates(appId: String, profileId: String): List<ModProfileInstallState> {
    val _sql: String = "SELECT * FROM mod_profile_install_state WHERE app_id = ? AND profile_id = ? ORDER BY priority ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, appId)
        _argIndex = 2
        _stmt.bindText(_argIndex, profileId)
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profile_id")
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "app_id")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ModProfileInstallState> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModProfileInstallState
          val _tmpProfileId: String
          _tmpProfileId = _stmt.getText(_columnIndexOfProfileId)
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpAppId: String
          _tmpAppId = _stmt.getText(_columnIndexOfAppId)
          val _tmpEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ModProfileInstallState(_tmpProfileId,_tmpInstallId,_tmpAppId,_tmpEnabled,_tmpPriority,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertRecipes(recipes: List<ModPlacementRecipe>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModPlacementRecipe.insert(_connection, recipes)
  }

  public override suspend fun getRecipesForInstall(installId: String): List<ModPlacementRecipe> {
    val _sql: String = "SELECT * FROM mod_placement_recipe WHERE install_id = ? ORDER BY recipe_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, installId)
        val _columnIndexOfRecipeId: Int = getColumnIndexOrThrow(_stmt, "recipe_id")
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfSourceSubpath: Int = getColumnIndexOrThrow(_stmt, "source_subpath")
        val _columnIndexOfTargetRoot: Int = getColumnIndexOrThrow(_stmt, "target_root")
        val _columnIndexOfTargetRelativePath: Int = getColumnIndexOrThrow(_stmt, "target_relative_path")
        val _columnIndexOfTargetFileName: Int = getColumnIndexOrThrow(_stmt, "target_file_name")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfStripPrefixSegments: Int = getColumnIndexOrThrow(_stmt, "strip_prefix_segments")
        val _columnIndexOfIncludeSourceDirectory: Int = getColumnIndexOrThrow(_stmt, "include_source_directory")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "enabled")
        val _result: MutableList<ModPlacementRecipe> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModPlacementRecipe
          val _tmpRecipeId: Long
          _tmpRecipeId = _stmt.getLong(_columnIndexOfRecipeId)
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpSourceSubpath: String
          _tmpSourceSubpath = _stmt.getText(_columnIndexOfSourceSubpath)
          val _tmpTargetRoot: String
          _tmpTargetRoot = _stmt.getText(_columnIndexOfTargetRoot)
          val _tmpTargetRelativePath: String
          _tmpTargetRelativePath = _stmt.getText(_columnIndexOfTargetRelativePath)
          val _tmpTargetFileName: String
          _tmpTargetFileName = _stmt.getText(_columnIndexOfTargetFileName)
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          val _tmpStripPrefixSegments: Int
          _tmpStripPrefixSegments = _stmt.getLong(_columnIndexOfStripPrefixSegments).toInt()
          val _tmpIncludeSourceDirectory: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIncludeSourceDirectory).toInt()
          _tmpIncludeSourceDirectory = _tmp != 0
          val _tmpEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpEnabled = _tmp_1 != 0
          _item = ModPlacementRecipe(_tmpRecipeId,_tmpInstallId,_tmpSourceSubpath,_tmpTargetRoot,_tmpTargetRelativePath,_tmpTargetFileName,_tmpMode,_tmpStripPrefixSegments,_tmpIncludeSourceDirectory,_tmpEnabled)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRecipesForInstall(installId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM mod_placement_recipe WHERE install_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, installId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the interface's default body in one transaction, so readers never see the install
   * between the delete and the insert.
   */
  public override suspend fun replaceRecipes(installId: String, recipes: List<ModPlacementRecipe>): Unit = performInTransactionSuspending(__db) {
    super@ModDao_Impl.replaceRecipes(installId, recipes)
  }

  public override suspend fun insertOverwriteManifests(manifests: List<ModOverwriteManifest>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModOverwriteManifest.insert(_connection, manifests)
  }

  public override suspend fun getOverwriteManifests(installId: String): List<ModOverwriteManifest> {
    val _sql: String = "SELECT * FROM mod_overwrite_manifest WHERE install_id = ? ORDER BY manifest_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, installId)
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfTargetPath: Int = getColumnIndexOrThrow(_stmt, "target_path")
        val _columnIndexOfBackupPath: Int = getColumnIndexOrThrow(_stmt, "backup_path")
        val _columnIndexOfOriginalHash: Int = getColumnIndexOrThrow(_stmt, "original_hash")
        val _columnIndexOfOriginalSize: Int = getColumnIndexOrThrow(_stmt, "original_size")
        val _columnIndexOfOriginalMtime: Int = getColumnIndexOrThrow(_stmt, "original_mtime")
        val _columnIndexOfInstalledHash: Int = getColumnIndexOrThrow(_stmt, "installed_hash")
        val _columnIndexOfInstalledSize: Int = getColumnIndexOrThrow(_stmt, "installed_size")
        val _columnIndexOfInstalledMtime: Int = getColumnIndexOrThrow(_stmt, "installed_mtime")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ModOverwriteManifest> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModOverwriteManifest
          val _tmpManifestId: Long
          _tmpManifestId = _stmt.getLong(_columnIndexOfManifestId)
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpTargetPath: String
          _tmpTargetPath = _stmt.getText(_columnIndexOfTargetPath)
          val _tmpBackupPath: String
          _tmpBackupPath = _stmt.getText(_columnIndexOfBackupPath)
          val _tmpOriginalHash: String
          _tmpOriginalHash = _stmt.getText(_columnIndexOfOriginalHash)
          val _tmpOriginalSize: Long
          _tmpOriginalSize = _stmt.getLong(_columnIndexOfOriginalSize)
          val _tmpOriginalMtime: Long
          _tmpOriginalMtime = _stmt.getLong(_columnIndexOfOriginalMtime)
          val _tmpInstalledHash: String
          _tmpInstalledHash = _stmt.getText(_columnIndexOfInstalledHash)
          val _tmpInstalledSize: Long
          _tmpInstalledSize = _stmt.getLong(_columnIndexOfInstalledSize)
          val _tmpInstalledMtime: Long
          _tmpInstalledMtime = _stmt.getLong(_columnIndexOfInstalledMtime)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ModOverwriteManifest(_tmpManifestId,_tmpInstallId,_tmpTargetPath,_tmpBackupPath,_tmpOriginalHash,_tmpOriginalSize,_tmpOriginalMtime,_tmpInstalledHash,_tmpInstalledSize,_tmpInstalledMtime,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRedundantOverwriteManifestsForApp(appId: String): List<ModOverwriteManifest> {
    val _sql: String = "SELECT m.* FROM mod_overwrite_manifest AS m INNER JOIN mod_install AS i ON i.install_id = m.install_id WHERE i.app_id = ? AND i.enabled = 0 AND i.status != 'APPLIED' AND m.backup_path != '' ORDER BY m.manifest_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, appId)
        val _columnIndexOfManifestId: Int = getColumnIndexOrThrow(_stmt, "manifest_id")
        val _columnIndexOfInstallId: Int = getColumnIndexOrThrow(_stmt, "install_id")
        val _columnIndexOfTargetPath: Int = getColumnIndexOrThrow(_stmt, "target_path")
        val _columnIndexOfBackupPath: Int = getColumnIndexOrThrow(_stmt, "backup_path")
        val _columnIndexOfOriginalHash: Int = getColumnIndexOrThrow(_stmt, "original_hash")
        val _columnIndexOfOriginalSize: Int = getColumnIndexOrThrow(_stmt, "original_size")
        val _columnIndexOfOriginalMtime: Int = getColumnIndexOrThrow(_stmt, "original_mtime")
        val _columnIndexOfInstalledHash: Int = getColumnIndexOrThrow(_stmt, "installed_hash")
        val _columnIndexOfInstalledSize: Int = getColumnIndexOrThrow(_stmt, "installed_size")
        val _columnIndexOfInstalledMtime: Int = getColumnIndexOrThrow(_stmt, "installed_mtime")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ModOverwriteManifest> = mutableListOf()
        while (_stmt.step()) {
          val _item: ModOverwriteManifest
          val _tmpManifestId: Long
          _tmpManifestId = _stmt.getLong(_columnIndexOfManifestId)
          val _tmpInstallId: String
          _tmpInstallId = _stmt.getText(_columnIndexOfInstallId)
          val _tmpTargetPath: String
          _tmpTargetPath = _stmt.getText(_columnIndexOfTargetPath)
          val _tmpBackupPath: String
          _tmpBackupPath = _stmt.getText(_columnIndexOfBackupPath)
          val _tmpOriginalHash: String
          _tmpOriginalHash = _stmt.getText(_columnIndexOfOriginalHash)
          val _tmpOriginalSize: Long
          _tmpOriginalSize = _stmt.getLong(_columnIndexOfOriginalSize)
          val _tmpOriginalMtime: Long
          _tmpOriginalMtime = _stmt.getLong(_columnIndexOfOriginalMtime)
          val _tmpInstalledHash: String
          _tmpInstalledHash = _stmt.getText(_columnIndexOfInstalledHash)
          val _tmpInstalledSize: Long
          _tmpInstalledSize = _stmt.getLong(_columnIndexOfInstalledSize)
          val _tmpInstalledMtime: Long
          _tmpInstalledMtime = _stmt.getLong(_columnIndexOfInstalledMtime)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ModOverwriteManifest(_tmpManifestId,_tmpInstallId,_tmpTargetPath,_tmpBackupPath,_tmpOriginalHash,_tmpOriginalSize,_tmpOriginalMtime,_tmpInstalledHash,_tmpInstalledSize,_tmpInstalledMtime,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOverwriteManifests(installId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM mod_overwrite_manifest WHERE install_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, installId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * One placeholder per id; an empty list builds "IN ()", which matches no row.
   */
  public override suspend fun deleteOverwriteManifestsByIds(ids: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mod_overwrite_manifest WHERE manifest_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The install id takes index 1, so the target paths bind from 2 on, in list order.
   */
  public override suspend fun deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mod_overwrite_manifest WHERE install_id = ? AND target_path IN (")
    val _inputSize: Int = targetPaths.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, installId)
      _argIndex++
      for (_item: String in targetPaths) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The delete of the old rows and the insert of the new ones commit together.
   */
  public override suspend fun replaceOverwriteManifestsForTargets(installId: String, manifests: List<ModOverwriteManifest>): Unit = performInTransactionSuspending(__db) {
    super@ModDao_Impl.replaceOverwriteManifestsForTargets(installId, manifests)
  }

  public companion object {
    /**
     * Every field maps to an SQLite type directly, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
