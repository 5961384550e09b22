/*
 * Backs a Room database stored in SQLite with twenty tables: Steam app, license, ticket and
 * file-hash records, game lists for GOG, Epic, Amazon and other stores, play history, download
 * state, and a group of mod tables linked by foreign keys. Room asks the class for an open
 * delegate, which creates the tables in a new file, turns on foreign keys for each opened
 * connection and, after migrations, checks the file's tables against the expected layout. The same
 * twenty table names go to the invalidation tracker and to clearAllTables. Each DAO is built on
 * first request and receives this database, while the migration list and converter map are read by
 * Room when it opens the file.
 */
package app.jalmetra.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AmazonGameDao_Impl
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.AppInfoDao_Impl
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.CachedLicenseDao_Impl
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.ChangeNumbersDao_Impl
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.DownloadingAppInfoDao_Impl
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.EncryptedAppTicketDao_Impl
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.EpicGameDao_Impl
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.FileChangeListsDao_Impl
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.GOGGameDao_Impl
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao_Impl
import app.jalmetra.db.dao.ModDao
import app.jalmetra.db.dao.ModDao_Impl
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamAppDao_Impl
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamFileHashCacheDao_Impl
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamLicenseDao_Impl
import app.jalmetra.db.dao.SteamUnlockedBranchDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao_Impl
import app.jalmetra.db.dao.StoreGameDao
import app.jalmetra.db.dao.StoreGameDao_Impl

import kotlin.reflect.KClass

/**
 * Silences deprecation warnings for every member of the class, so calls into deprecated Room APIs
 * below compile without warnings; it changes nothing at run time.
 */
@Suppress(names = ["DEPRECATION"])
public class PluviaDatabase_Impl : PluviaDatabase() {
  /**
   * Each DAO field is a Kotlin lazy in the default synchronized mode, so its implementation is
   * constructed at most once, on the first call to its accessor, even when two threads ask at the
   * same moment. The lambda passes this database to the DAO's constructor, so every DAO shares the
   * one database object.
   */
  private val _steamLicenseDao: Lazy<SteamLicenseDao> = lazy {
    SteamLicenseDao_Impl(this)
  }

  private val _steamAppDao: Lazy<SteamAppDao> = lazy {
    SteamAppDao_Impl(this)
  }

  private val _steamFileHashCacheDao: Lazy<SteamFileHashCacheDao> = lazy {
    SteamFileHashCacheDao_Impl(this)
  }

  private val _changeNumbersDao: Lazy<ChangeNumbersDao> = lazy {
    ChangeNumbersDao_Impl(this)
  }

  private val _fileChangeListsDao: Lazy<FileChangeListsDao> = lazy {
    FileChangeListsDao_Impl(this)
  }

  private val _libraryPlayHistoryDao: Lazy<LibraryPlayHistoryDao> = lazy {
    LibraryPlayHistoryDao_Impl(this)
  }

  private val _appInfoDao: Lazy<AppInfoDao> = lazy {
    AppInfoDao_Impl(this)
  }

  private val _cachedLicenseDao: Lazy<CachedLicenseDao> = lazy {
    CachedLicenseDao_Impl(this)
  }

  private val _encryptedAppTicketDao: Lazy<EncryptedAppTicketDao> = lazy {
    EncryptedAppTicketDao_Impl(this)
  }

  private val _gOGGameDao: Lazy<GOGGameDao> = lazy {
    GOGGameDao_Impl(this)
  }

  private val _epicGameDao: Lazy<EpicGameDao> = lazy {
    EpicGameDao_Impl(this)
  }

  private val _amazonGameDao: Lazy<AmazonGameDao> = lazy {
    AmazonGameDao_Impl(this)
  }

  private val _storeGameDao: Lazy<StoreGameDao> = lazy {
    StoreGameDao_Impl(this)
  }

  private val _downloadingAppInfoDao: Lazy<DownloadingAppInfoDao> = lazy {
    DownloadingAppInfoDao_Impl(this)
  }

  private val _steamUnlockedBranchDao: Lazy<SteamUnlockedBranchDao> = lazy {
    SteamUnlockedBranchDao_Impl(this)
  }

  private val _modDao: Lazy<ModDao> = lazy {
    ModDao_Impl(this)
  }

  /**
   * Room obtains the delegate here and drives creation, opening, migration and schema checks of
   * the file through it; every piece of schema SQL in this class runs inside the anonymous object
   * built below.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 31, is the schema version Room compares with the version stored in the
    // file to decide whether to migrate. The second string is the identity hash that
    // createAllTables writes into room_master_table; on later opens Room reads that row and
    // rejects the file if it matches neither this hash nor the third, legacy hash. Editing a table
    // here without moving both the version and the hash leaves those checks out of step with the
    // real schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(31, "06f6c8a8ca5e03e3efc7a416a5af9360", "225175d23e902feb6c539d2eb3334ec2") {
      // Runs on a file that has no tables yet, and again after dropAllTables when Room rebuilds a
      // file destructively. Every statement uses IF NOT EXISTS, so a table or index that already
      // exists is left as it is and raises no error. The identity hash is written last, so the
      // file is stamped only after every table and index statement has run.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Keyed by the integer id, one row per app. The DEFAULT clauses on branch,
        // recovered_install_size_bytes and custom_install_path fill in 'public', 0 and '' when an
        // insert leaves them out; onValidateSchema expects these exact defaults, so changing one
        // here without changing the matching Column entry makes validation fail after the next
        // migration.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_info` (`id` INTEGER NOT NULL, `is_downloaded` INTEGER NOT NULL, `downloaded_depots` TEXT NOT NULL, `dlc_depots` TEXT NOT NULL, `branch` TEXT NOT NULL DEFAULT 'public', `recovered_install_size_bytes` INTEGER NOT NULL DEFAULT 0, `custom_install_path` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite hand out ids above any id ever used in this table, tracked in
        // sqlite_sequence, so an id freed by a delete is not handed out again; an insert with a
        // null id gets the next number.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_license` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `license_json` TEXT NOT NULL)")
        // The key appId is declared INTEGER without NOT NULL. As the single INTEGER primary key it
        // becomes the rowid, so inserting a null appId assigns the next free rowid rather than
        // storing null. onValidateSchema expects notNull false for both columns to match this
        // statement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_change_numbers` (`appId` INTEGER, `changeNumber` INTEGER, PRIMARY KEY(`appId`))")
        // One ticket row per app_id. The ticket bytes live in the BLOB column encrypted_ticket,
        // with the crc and cb values as plain integers beside it; no column has a default, so
        // every insert must supply all eight values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `encrypted_app_ticket` (`app_id` INTEGER NOT NULL, `result` INTEGER NOT NULL, `ticket_version_no` INTEGER NOT NULL, `crc_encrypted_ticket` INTEGER NOT NULL, `cb_encrypted_user_data` INTEGER NOT NULL, `cb_encrypted_app_ownership_ticket` INTEGER NOT NULL, `encrypted_ticket` BLOB NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`app_id`))")
        // Like app_change_numbers, the key appId is a nullable single INTEGER primary key and
        // therefore the rowid; userFileInfo is TEXT NOT NULL with no default, so a row cannot be
        // written without it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_file_change_lists` (`appId` INTEGER, `userFileInfo` TEXT NOT NULL, PRIMARY KEY(`appId`))")
        // Keyed by a TEXT app_id rather than an integer, so ids of any format fit, one row per id;
        // last_played becomes 0 when an insert omits it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `library_play_history` (`app_id` TEXT NOT NULL, `last_played` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`app_id`))")
        // One row per Steam app id. Fields such as depots, branches, dlc_app_ids, library_assets,
        // config and ufs are TEXT, so their values reach SQL already turned into strings. The
        // column named order is an SQL keyword, which is why every name is wrapped in backticks.
        // SQLite only lets ALTER TABLE ADD COLUMN add a NOT NULL column that has a non-null
        // default, which is what the DEFAULT clauses on the trailing columns provide for rows
        // already in an existing table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_app` (`id` INTEGER NOT NULL, `package_id` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `license_flags` INTEGER NOT NULL, `received_pics` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `ufs_parse_version` INTEGER NOT NULL DEFAULT 0, `depots` TEXT NOT NULL, `branches` TEXT NOT NULL, `name` TEXT NOT NULL, `type` INTEGER NOT NULL, `os_list` INTEGER NOT NULL, `release_state` INTEGER NOT NULL, `release_date` INTEGER NOT NULL, `metacritic_score` INTEGER NOT NULL, `metacritic_full_url` TEXT NOT NULL, `logo_hash` TEXT NOT NULL, `logo_small_hash` TEXT NOT NULL, `icon_hash` TEXT NOT NULL, `client_icon_hash` TEXT NOT NULL, `client_tga_hash` TEXT NOT NULL, `small_capsule` TEXT NOT NULL, `header_image` TEXT NOT NULL, `library_assets` TEXT NOT NULL, `primary_genre` INTEGER NOT NULL, `review_score` INTEGER NOT NULL, `review_percentage` INTEGER NOT NULL, `controller_support` INTEGER NOT NULL, `demo_of_app_id` INTEGER NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `homepage_url` TEXT NOT NULL, `game_manual_url` TEXT NOT NULL, `load_all_before_launch` INTEGER NOT NULL, `dlc_app_ids` TEXT NOT NULL, `is_free_app` INTEGER NOT NULL, `dlc_for_app_id` INTEGER NOT NULL, `must_own_app_to_purchase` INTEGER NOT NULL, `dlc_available_on_store` INTEGER NOT NULL, `optional_dlc` INTEGER NOT NULL, `game_dir` TEXT NOT NULL, `install_script` TEXT NOT NULL, `no_servers` INTEGER NOT NULL, `order` INTEGER NOT NULL, `primary_cache` INTEGER NOT NULL, `valid_os_list` INTEGER NOT NULL, `third_party_cd_key` INTEGER NOT NULL, `visible_only_when_installed` INTEGER NOT NULL, `visible_only_when_subscribed` INTEGER NOT NULL, `launch_eula_url` TEXT NOT NULL, `require_default_install_folder` INTEGER NOT NULL, `content_type` INTEGER NOT NULL, `install_dir` TEXT NOT NULL, `use_launch_cmd_line` INTEGER NOT NULL, `launch_without_workshop_updates` INTEGER NOT NULL, `use_mms` INTEGER NOT NULL, `install_script_signature` TEXT NOT NULL, `install_script_override` INTEGER NOT NULL, `config` TEXT NOT NULL, `ufs` TEXT NOT NULL, `workshop_mods` INTEGER NOT NULL DEFAULT 0, `enabled_workshop_item_ids` TEXT NOT NULL DEFAULT '', `workshop_download_pending` INTEGER NOT NULL DEFAULT 0, `is_vr_only` INTEGER NOT NULL DEFAULT 0, `is_vr_supported` INTEGER NOT NULL DEFAULT 0, `eulas` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        // Composite key (appId, absPath): one row per file path per app, so the same path recorded
        // under two app ids makes two rows, while writing the same pair again conflicts with the
        // row already there. sizeBytes, mtimeMillis and the sha BLOB are stored alongside the
        // path.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_file_hash_cache` (`appId` INTEGER NOT NULL, `absPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `mtimeMillis` INTEGER NOT NULL, `sha` BLOB NOT NULL, PRIMARY KEY(`appId`, `absPath`))")
        // One license row per packageId. app_ids and depot_ids are TEXT rather than INTEGER, so
        // any collection of ids is stored as a single string value; owner_account_id is TEXT here
        // as it is in steam_app.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_license` (`packageId` INTEGER NOT NULL, `last_change_number` INTEGER NOT NULL, `time_created` INTEGER NOT NULL, `time_next_process` INTEGER NOT NULL, `minute_limit` INTEGER NOT NULL, `minutes_used` INTEGER NOT NULL, `payment_method` INTEGER NOT NULL, `license_flags` INTEGER NOT NULL, `purchase_code` TEXT NOT NULL, `license_type` INTEGER NOT NULL, `territory_code` INTEGER NOT NULL, `access_token` INTEGER NOT NULL, `owner_account_id` TEXT NOT NULL, `master_package_id` INTEGER NOT NULL, `app_ids` TEXT NOT NULL, `depot_ids` TEXT NOT NULL, PRIMARY KEY(`packageId`))")
        // Keyed by a TEXT id. background_url and vertical_cover_url default to '', exclude and
        // hidden to 0, and installed_dlc_ids to '[]'; a row inserted without installed_dlc_ids
        // therefore reads back the two-character text [] rather than an empty string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `gog_games` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `slug` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `install_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `image_url` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `background_url` TEXT NOT NULL DEFAULT '', `vertical_cover_url` TEXT NOT NULL DEFAULT '', `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `genres` TEXT NOT NULL, `languages` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `exclude` INTEGER NOT NULL DEFAULT 0, `hidden` INTEGER NOT NULL DEFAULT 0, `installed_dlc_ids` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        // The key is an AUTOINCREMENT integer, not catalog_id or app_name, and no index makes
        // those unique, so the table itself accepts two rows with the same catalog_id. Every other
        // column is NOT NULL without a default, so each insert must set all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `epic_games` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `catalog_id` TEXT NOT NULL, `app_name` TEXT NOT NULL, `title` TEXT NOT NULL, `namespace` TEXT NOT NULL, `developer` TEXT NOT NULL, `publisher` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `platform` TEXT NOT NULL, `version` TEXT NOT NULL, `executable` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `download_size` INTEGER NOT NULL, `art_cover` TEXT NOT NULL, `art_square` TEXT NOT NULL, `art_logo` TEXT NOT NULL, `art_portrait` TEXT NOT NULL, `can_run_offline` INTEGER NOT NULL, `requires_ot` INTEGER NOT NULL, `cloud_save_enabled` INTEGER NOT NULL, `save_folder` TEXT NOT NULL, `third_party_managed_app` TEXT NOT NULL, `is_ea_managed` INTEGER NOT NULL, `is_dlc` INTEGER NOT NULL, `base_game_app_name` TEXT NOT NULL, `description` TEXT NOT NULL, `release_date` TEXT NOT NULL, `genres` TEXT NOT NULL, `tags` TEXT NOT NULL, `last_played` INTEGER NOT NULL, `play_time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `eos_catalog_item_id` TEXT NOT NULL, `eos_app_id` TEXT NOT NULL)")
        // app_id is an AUTOINCREMENT key while the store's product_id is ordinary text. Most
        // fields default to '' or 0, but product_id, title, is_installed, install_path, art_url,
        // purchased_date and product_json have no default and must be supplied on every insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `amazon_games` (`app_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_id` TEXT NOT NULL, `entitlement_id` TEXT NOT NULL DEFAULT '', `title` TEXT NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `art_url` TEXT NOT NULL, `hero_url` TEXT NOT NULL DEFAULT '', `purchased_date` TEXT NOT NULL, `developer` TEXT NOT NULL DEFAULT '', `publisher` TEXT NOT NULL DEFAULT '', `release_date` TEXT NOT NULL DEFAULT '', `download_size` INTEGER NOT NULL DEFAULT 0, `install_size` INTEGER NOT NULL DEFAULT 0, `version_id` TEXT NOT NULL DEFAULT '', `product_sku` TEXT NOT NULL DEFAULT '', `last_played` INTEGER NOT NULL DEFAULT 0, `play_time_minutes` INTEGER NOT NULL DEFAULT 0, `product_json` TEXT NOT NULL)")
        // A plain, non-unique index: lookups by product_id avoid a full table scan, but two rows
        // may still share a product_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_amazon_games_product_id` ON `amazon_games` (`product_id`)")
        // One download row per appId; branch falls back to 'public' as app_info.branch does, and
        // dlcAppIds is TEXT with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `downloading_app_info` (`appId` INTEGER NOT NULL, `dlcAppIds` TEXT NOT NULL, `branch` TEXT NOT NULL DEFAULT 'public', PRIMARY KEY(`appId`))")
        // Composite key (appId, branchName): an app can have several branch rows, but only one per
        // name; writing the same pair again conflicts with the existing row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steam_unlocked_branch` (`appId` INTEGER NOT NULL, `branchName` TEXT NOT NULL, `password` TEXT NOT NULL, PRIMARY KEY(`appId`, `branchName`))")
        // Keyed by a TEXT install_id. The three nexus_ columns are the only nullable ones, so a
        // row may leave them null while every other column must be set; archive_sha256, status and
        // metadata_json have no defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_install` (`install_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `source` TEXT NOT NULL, `nexus_game_domain` TEXT, `nexus_mod_id` INTEGER, `nexus_file_id` INTEGER, `mod_name` TEXT NOT NULL, `file_name` TEXT NOT NULL, `version` TEXT NOT NULL, `size_bytes` INTEGER NOT NULL, `archive_path` TEXT NOT NULL, `extracted_path` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `status` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `downloaded_at` INTEGER NOT NULL, `metadata_json` TEXT NOT NULL, `archive_sha256` TEXT NOT NULL, PRIMARY KEY(`install_id`))")
        // Speeds up listing every install of one app_id; it does not make app_id unique.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_install_app_id` ON `mod_install` (`app_id`)")
        // Non-unique, so the same archive hash may appear twice for one app and source. Because
        // app_id leads, a query filtering on app_id alone, or on app_id plus source, can also use
        // this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_install_app_id_source_archive_sha256` ON `mod_install` (`app_id`, `source`, `archive_sha256`)")
        // Unique across app_id, source and the three nexus_ columns. SQLite treats NULLs in a
        // unique index as distinct, so two rows for app A and source S with all nexus_ columns
        // null never conflict, while two rows for A and S with domain D, mod 5 and file 9 do, and
        // the second insert fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mod_install_app_id_source_nexus_game_domain_nexus_mod_id_nexus_file_id` ON `mod_install` (`app_id`, `source`, `nexus_game_domain`, `nexus_mod_id`, `nexus_file_id`)")
        // One profile row per TEXT profile_id. active is an INTEGER flag with no default, and
        // nothing in the schema limits how many profiles of one app may have it set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_profile` (`profile_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `name` TEXT NOT NULL, `active` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`profile_id`))")
        // Non-unique app_id index for listing one app's profiles; the unique index below also
        // begins with app_id.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_app_id` ON `mod_profile` (`app_id`)")
        // Profile names are unique within an app: app A may not hold two profiles named X, though
        // app A and app B may each have one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mod_profile_app_id_name` ON `mod_profile` (`app_id`, `name`)")
        // Links profiles to installs, one row per (profile_id, install_id). Both foreign keys
        // cascade on delete: removing a mod_profile row or a mod_install row removes the matching
        // state rows. SQLite enforces this only on connections where foreign keys are on, which
        // onOpen sets. app_id is stored here without a key to either parent, so nothing in the
        // schema keeps it equal to the parents' app_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_profile_install_state` (`profile_id` TEXT NOT NULL, `install_id` TEXT NOT NULL, `app_id` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`profile_id`, `install_id`), FOREIGN KEY(`profile_id`) REFERENCES `mod_profile`(`profile_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Lets state rows be fetched by app_id alone, even though app_id belongs to neither key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_app_id` ON `mod_profile_install_state` (`app_id`)")
        // Indexes the child column install_id, so a delete in mod_install can find the state rows
        // to cascade to without scanning the table; profile_id needs no separate index because it
        // leads the primary key.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_install_id` ON `mod_profile_install_state` (`install_id`)")
        // Serves queries for one app and profile ordered by priority; priority is not unique, so
        // two installs in a profile may share a value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_profile_install_state_app_id_profile_id_priority` ON `mod_profile_install_state` (`app_id`, `profile_id`, `priority`)")
        // Placement rows get an AUTOINCREMENT recipe_id and point to their install through
        // install_id; deleting the install cascades to its recipes. strip_prefix_segments and
        // include_source_directory are NOT NULL integers without defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_placement_recipe` (`recipe_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `install_id` TEXT NOT NULL, `source_subpath` TEXT NOT NULL, `target_root` TEXT NOT NULL, `target_relative_path` TEXT NOT NULL, `target_file_name` TEXT NOT NULL, `mode` TEXT NOT NULL, `strip_prefix_segments` INTEGER NOT NULL, `include_source_directory` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child key, which the cascade from mod_install and any lookup of one
        // install's recipes both use.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_placement_recipe_install_id` ON `mod_placement_recipe` (`install_id`)")
        // Each row records a target_path with the original and installed hash, size and mtime plus
        // a backup_path. Deleting the owning mod_install row cascades here, so once the install
        // row is gone these rows are gone too; anything that needs them, such as the backup_path
        // values, has to read them before the install is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mod_overwrite_manifest` (`manifest_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `install_id` TEXT NOT NULL, `target_path` TEXT NOT NULL, `backup_path` TEXT NOT NULL, `original_hash` TEXT NOT NULL, `original_size` INTEGER NOT NULL, `original_mtime` INTEGER NOT NULL, `installed_hash` TEXT NOT NULL, `installed_size` INTEGER NOT NULL, `installed_mtime` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, FOREIGN KEY(`install_id`) REFERENCES `mod_install`(`install_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_overwrite_manifest_install_id` ON `mod_overwrite_manifest` (`install_id`)")
        // Non-unique index on target_path, so several rows, even from different installs, may name
        // the same file.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mod_overwrite_manifest_target_path` ON `mod_overwrite_manifest` (`target_path`)")
        // app_id is an AUTOINCREMENT key, and every other column is NOT NULL with no default, so
        // each insert must supply every field.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `store_games` (`app_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source` TEXT NOT NULL, `product_id` TEXT NOT NULL, `title` TEXT NOT NULL, `icon_url` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `hero_url` TEXT NOT NULL, `developer` TEXT NOT NULL, `release_date` TEXT NOT NULL, `download_size` INTEGER NOT NULL, `is_installed` INTEGER NOT NULL, `install_path` TEXT NOT NULL, `install_size` INTEGER NOT NULL, `installed_version` TEXT NOT NULL, `latest_version` TEXT NOT NULL, `unsupported_reason` TEXT NOT NULL, `metadata` TEXT NOT NULL, `last_played` INTEGER NOT NULL)")
        // Unique on (source, product_id): product P from sources S1 and S2 gives two rows, but a
        // second row for S1 and P fails.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_store_games_source_product_id` ON `store_games` (`source`, `product_id`)")
        // Room's own bookkeeping table; it is absent from dropAllTables, from the invalidation
        // tracker and from clearAllTables, so it survives all three.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 with INSERT OR REPLACE keeps one row that is overwritten on each run;
        // its identity_hash must equal the hash passed to the delegate above, or Room rejects the
        // file on a later open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '06f6c8a8ca5e03e3efc7a416a5af9360')")
      }

      // Room calls this when it discards a file's data and rebuilds it, then runs createAllTables.
      // Indexes go with their tables. If foreign keys are on for the connection, SQLite deletes a
      // table's rows before dropping it, so dropping mod_install ahead of its three child tables
      // cascades into them instead of failing on their references.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `app_info`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_license`")
        connection.execSQL("DROP TABLE IF EXISTS `app_change_numbers`")
        connection.execSQL("DROP TABLE IF EXISTS `encrypted_app_ticket`")
        connection.execSQL("DROP TABLE IF EXISTS `app_file_change_lists`")
        connection.execSQL("DROP TABLE IF EXISTS `library_play_history`")
        connection.execSQL("DROP TABLE IF EXISTS `steam_app`")
        connection.execSQL("DROP TABLE IF EXISTS `steam_file_hash_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `steam_license`")
        connection.execSQL("DROP TABLE IF EXISTS `gog_games`")
        connection.execSQL("DROP TABLE IF EXISTS `epic_games`")
        connection.execSQL("DROP TABLE IF EXISTS `amazon_games`")
        connection.execSQL("DROP TABLE IF EXISTS `downloading_app_info`")
        connection.execSQL("DROP TABLE IF EXISTS `steam_unlocked_branch`")
        connection.execSQL("DROP TABLE IF EXISTS `mod_install`")
        connection.execSQL("DROP TABLE IF EXISTS `mod_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `mod_profile_install_state`")
        connection.execSQL("DROP TABLE IF EXISTS `mod_placement_recipe`")
        connection.execSQL("DROP TABLE IF EXISTS `mod_overwrite_manifest`")
        connection.execSQL("DROP TABLE IF EXISTS `store_games`")
      }

      // Nothing extra runs after the tables are first created; all first-time setup is the SQL in
      // createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration. dropFtsSyncTriggers removes the triggers Room keeps between
      // full-text tables and their content tables; no statement in createAllTables creates a
      // full-text table, so the tables made here give it nothing to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work runs once migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this after migrations to confirm the upgraded file has the expected layout. For
      // each table in turn it builds the expected TableInfo from Column, ForeignKey and Index
      // entries, reads the real one from the file with read, and compares the two. The first table
      // that differs ends the check with a false result whose message prints both layouts, and
      // Room then throws instead of opening; only when all twenty match does the method reach the
      // final true.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAppInfo: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, declared type, notNull, primary key position and default.
        // Position 0 means outside the key and 1 marks the first key column, so here id is the
        // whole key, while steam_file_hash_cache gives appId 1 and absPath 2 for its two-column
        // key.
        _columnsAppInfo.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfo.put("is_downloaded", Column("is_downloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfo.put("downloaded_depots", Column("downloaded_depots", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfo.put("dlc_depots", Column("dlc_depots", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as SQL text, quotes included, and must agree with the DEFAULT
        // written in createAllTables for the same column.
        _columnsAppInfo.put("branch", Column("branch", "TEXT", true, 0, "'public'", TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfo.put("recovered_install_size_bytes", Column("recovered_install_size_bytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAppInfo.put("custom_install_path", Column("custom_install_path", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        // app_info has no foreign keys or indexes, so both expected sets stay empty. LinkedHashMap
        // and LinkedHashSet keep insertion order, which only shapes how a failure message prints;
        // map and set equality ignores order.
        val _foreignKeysAppInfo: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAppInfo: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoAppInfo: TableInfo = TableInfo("app_info", _columnsAppInfo, _foreignKeysAppInfo, _indicesAppInfo)
        // read takes the file's own metadata for app_info; if the table is missing, the result has
        // no columns and the comparison below fails with an empty Found section.
        val _existingAppInfo: TableInfo = read(connection, "app_info")
        // Equality covers the table name, each column's type, nullability, key position and
        // default, plus foreign keys and indexes, so a migration that adds a column with the wrong
        // default fails here even if every row is intact.
        if (!_infoAppInfo.equals(_existingAppInfo)) {
          // trimMargin strips everything up to each leading bar, so the message reads as a header
          // naming the table and its entity class, followed by Expected and Found blocks with the
          // two layouts.
          return RoomOpenDelegate.ValidationResult(false, """
              |app_info(app.jalmetra.data.AppInfo).
              | Expected:
              |""".trimMargin() + _infoAppInfo + """
              |
              | Found:
              |""".trimMargin() + _existingAppInfo)
        }
        // id is key position 1 with no default, as in the DDL; AUTOINCREMENT is not part of what
        // TableInfo compares.
        val _columnsCachedLicense: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCachedLicense.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedLicense.put("license_json", Column("license_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedLicense: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCachedLicense: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoCachedLicense: TableInfo = TableInfo("cached_license", _columnsCachedLicense, _foreignKeysCachedLicense, _indicesCachedLicense)
        val _existingCachedLicense: TableInfo = read(connection, "cached_license")
        if (!_infoCachedLicense.equals(_existingCachedLicense)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cached_license(app.jalmetra.data.CachedLicense).
              | Expected:
              |""".trimMargin() + _infoCachedLicense + """
              |
              | Found:
              |""".trimMargin() + _existingCachedLicense)
        }
        val _columnsChangeNumbers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // notNull is false for appId and changeNumber because the DDL omits NOT NULL for them;
        // flipping either to true without changing the table makes the check fail.
        _columnsChangeNumbers.put("appId", Column("appId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChangeNumbers.put("changeNumber", Column("changeNumber", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChangeNumbers: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesChangeNumbers: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoChangeNumbers: TableInfo = TableInfo("app_change_numbers", _columnsChangeNumbers, _foreignKeysChangeNumbers, _indicesChangeNumbers)
        val _existingChangeNumbers: TableInfo = read(connection, "app_change_numbers")
        if (!_infoChangeNumbers.equals(_existingChangeNumbers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_change_numbers(app.jalmetra.data.ChangeNumbers).
              | Expected:
              |""".trimMargin() + _infoChangeNumbers + """
              |
              | Found:
              |""".trimMargin() + _existingChangeNumbers)
        }
        val _columnsEncryptedAppTicket: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEncryptedAppTicket.put("app_id", Column("app_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("result", Column("result", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("ticket_version_no", Column("ticket_version_no", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("crc_encrypted_ticket", Column("crc_encrypted_ticket", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("cb_encrypted_user_data", Column("cb_encrypted_user_data", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("cb_encrypted_app_ownership_ticket", Column("cb_encrypted_app_ownership_ticket", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The declared type BLOB is checked as well, so encrypted_ticket must stay a BLOB column
        // in the file for validation to pass.
        _columnsEncryptedAppTicket.put("encrypted_ticket", Column("encrypted_ticket", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEncryptedAppTicket.put("timestamp", Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEncryptedAppTicket: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesEncryptedAppTicket: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoEncryptedAppTicket: TableInfo = TableInfo("encrypted_app_ticket", _columnsEncryptedAppTicket, _foreignKeysEncryptedAppTicket, _indicesEncryptedAppTicket)
        val _existingEncryptedAppTicket: TableInfo = read(connection, "encrypted_app_ticket")
        if (!_infoEncryptedAppTicket.equals(_existingEncryptedAppTicket)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |encrypted_app_ticket(app.jalmetra.data.EncryptedAppTicket).
              | Expected:
              |""".trimMargin() + _infoEncryptedAppTicket + """
              |
              | Found:
              |""".trimMargin() + _existingEncryptedAppTicket)
        }
        val _columnsFileChangeLists: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFileChangeLists.put("appId", Column("appId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLists.put("userFileInfo", Column("userFileInfo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFileChangeLists: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesFileChangeLists: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoFileChangeLists: TableInfo = TableInfo("app_file_change_lists", _columnsFileChangeLists, _foreignKeysFileChangeLists, _indicesFileChangeLists)
        val _existingFileChangeLists: TableInfo = read(connection, "app_file_change_lists")
        if (!_infoFileChangeLists.equals(_existingFileChangeLists)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_file_change_lists(app.jalmetra.data.FileChangeLists).
              | Expected:
              |""".trimMargin() + _infoFileChangeLists + """
              |
              | Found:
              |""".trimMargin() + _existingFileChangeLists)
        }
        val _columnsLibraryPlayHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The key is TEXT here, unlike the integer keys of the Steam tables, and last_played is
        // expected to carry default 0.
        _columnsLibraryPlayHistory.put("app_id", Column("app_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibraryPlayHistory.put("last_played", Column("last_played", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibraryPlayHistory: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesLibraryPlayHistory: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoLibraryPlayHistory: TableInfo = TableInfo("library_play_history", _columnsLibraryPlayHistory, _foreignKeysLibraryPlayHistory, _indicesLibraryPlayHistory)
        val _existingLibraryPlayHistory: TableInfo = read(connection, "library_play_history")
        if (!_infoLibraryPlayHistory.equals(_existingLibraryPlayHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |library_play_history(app.jalmetra.data.LibraryPlayHistory).
              | Expected:
              |""".trimMargin() + _infoLibraryPlayHistory + """
              |
              | Found:
              |""".trimMargin() + _existingLibraryPlayHistory)
        }
        // Every column in the steam_app CREATE statement must appear in this map with the same
        // settings; a column present in the file but not listed here, or the reverse, makes the
        // two maps differ.
        val _columnsSteamApp: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSteamApp.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("package_id", Column("package_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("owner_account_id", Column("owner_account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("license_flags", Column("license_flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("received_pics", Column("received_pics", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("last_change_number", Column("last_change_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ufs_parse_version expects default 0; the entries from workshop_mods to eulas at the end
        // of the map likewise carry defaults 0, '' and '[]' that must match the DDL.
        _columnsSteamApp.put("ufs_parse_version", Column("ufs_parse_version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("depots", Column("depots", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("branches", Column("branches", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("name", Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("os_list", Column("os_list", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("release_state", Column("release_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("release_date", Column("release_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("metacritic_score", Column("metacritic_score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("metacritic_full_url", Column("metacritic_full_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("logo_hash", Column("logo_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("logo_small_hash", Column("logo_small_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("icon_hash", Column("icon_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("client_icon_hash", Column("client_icon_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("client_tga_hash", Column("client_tga_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("small_capsule", Column("small_capsule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("header_image", Column("header_image", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("library_assets", Column("library_assets", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("primary_genre", Column("primary_genre", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("review_score", Column("review_score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("review_percentage", Column("review_percentage", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("controller_support", Column("controller_support", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("demo_of_app_id", Column("demo_of_app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("developer", Column("developer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("publisher", Column("publisher", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("homepage_url", Column("homepage_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("game_manual_url", Column("game_manual_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("load_all_before_launch", Column("load_all_before_launch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("dlc_app_ids", Column("dlc_app_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("is_free_app", Column("is_free_app", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("dlc_for_app_id", Column("dlc_for_app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("must_own_app_to_purchase", Column("must_own_app_to_purchase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("dlc_available_on_store", Column("dlc_available_on_store", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("optional_dlc", Column("optional_dlc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("game_dir", Column("game_dir", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("install_script", Column("install_script", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("no_servers", Column("no_servers", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // order appears under its plain name; the backticks are needed only in SQL text, not in
        // these Column entries.
        _columnsSteamApp.put("order", Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("primary_cache", Column("primary_cache", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("valid_os_list", Column("valid_os_list", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("third_party_cd_key", Column("third_party_cd_key", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("visible_only_when_installed", Column("visible_only_when_installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("visible_only_when_subscribed", Column("visible_only_when_subscribed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("launch_eula_url", Column("launch_eula_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("require_default_install_folder", Column("require_default_install_folder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("content_type", Column("content_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("install_dir", Column("install_dir", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("use_launch_cmd_line", Column("use_launch_cmd_line", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("launch_without_workshop_updates", Column("launch_without_workshop_updates", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("use_mms", Column("use_mms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("install_script_signature", Column("install_script_signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("install_script_override", Column("install_script_override", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("config", Column("config", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("ufs", Column("ufs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("workshop_mods", Column("workshop_mods", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("enabled_workshop_item_ids", Column("enabled_workshop_item_ids", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("workshop_download_pending", Column("workshop_download_pending", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("is_vr_only", Column("is_vr_only", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("is_vr_supported", Column("is_vr_supported", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamApp.put("eulas", Column("eulas", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteamApp: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSteamApp: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSteamApp: TableInfo = TableInfo("steam_app", _columnsSteamApp, _foreignKeysSteamApp, _indicesSteamApp)
        val _existingSteamApp: TableInfo = read(connection, "steam_app")
        if (!_infoSteamApp.equals(_existingSteamApp)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |steam_app(app.jalmetra.data.SteamApp).
              | Expected:
              |""".trimMargin() + _infoSteamApp + """
              |
              | Found:
              |""".trimMargin() + _existingSteamApp)
        }
        val _columnsSteamFileHashCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSteamFileHashCache.put("appId", Column("appId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Key position 2 makes absPath the second column of the composite key after appId;
        // swapping the positions would describe a different key and fail the check.
        _columnsSteamFileHashCache.put("absPath", Column("absPath", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamFileHashCache.put("sizeBytes", Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamFileHashCache.put("mtimeMillis", Column("mtimeMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamFileHashCache.put("sha", Column("sha", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteamFileHashCache: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSteamFileHashCache: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSteamFileHashCache: TableInfo = TableInfo("steam_file_hash_cache", _columnsSteamFileHashCache, _foreignKeysSteamFileHashCache, _indicesSteamFileHashCache)
        val _existingSteamFileHashCache: TableInfo = read(connection, "steam_file_hash_cache")
        if (!_infoSteamFileHashCache.equals(_existingSteamFileHashCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |steam_file_hash_cache(app.jalmetra.data.SteamFileHashCache).
              | Expected:
              |""".trimMargin() + _infoSteamFileHashCache + """
              |
              | Found:
              |""".trimMargin() + _existingSteamFileHashCache)
        }
        val _columnsSteamLicense: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSteamLicense.put("packageId", Column("packageId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("last_change_number", Column("last_change_number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("time_created", Column("time_created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("time_next_process", Column("time_next_process", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("minute_limit", Column("minute_limit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("minutes_used", Column("minutes_used", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("payment_method", Column("payment_method", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("license_flags", Column("license_flags", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("purchase_code", Column("purchase_code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("license_type", Column("license_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("territory_code", Column("territory_code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("access_token", Column("access_token", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("owner_account_id", Column("owner_account_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("master_package_id", Column("master_package_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("app_ids", Column("app_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamLicense.put("depot_ids", Column("depot_ids", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteamLicense: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSteamLicense: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSteamLicense: TableInfo = TableInfo("steam_license", _columnsSteamLicense, _foreignKeysSteamLicense, _indicesSteamLicense)
        val _existingSteamLicense: TableInfo = read(connection, "steam_license")
        if (!_infoSteamLicense.equals(_existingSteamLicense)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |steam_license(app.jalmetra.data.SteamLicense).
              | Expected:
              |""".trimMargin() + _infoSteamLicense + """
              |
              | Found:
              |""".trimMargin() + _existingSteamLicense)
        }
        val _columnsGogGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGogGames.put("id", Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("slug", Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("download_size", Column("download_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("install_size", Column("install_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("is_installed", Column("is_installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("install_path", Column("install_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("image_url", Column("image_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("icon_url", Column("icon_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("background_url", Column("background_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("vertical_cover_url", Column("vertical_cover_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("description", Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("release_date", Column("release_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("developer", Column("developer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("publisher", Column("publisher", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("genres", Column("genres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("languages", Column("languages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("last_played", Column("last_played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("play_time", Column("play_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // exclude and hidden expect default 0 and, two entries below, installed_dlc_ids expects
        // '[]', matching the gog_games DDL.
        _columnsGogGames.put("exclude", Column("exclude", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("hidden", Column("hidden", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsGogGames.put("installed_dlc_ids", Column("installed_dlc_ids", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGogGames: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesGogGames: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoGogGames: TableInfo = TableInfo("gog_games", _columnsGogGames, _foreignKeysGogGames, _indicesGogGames)
        val _existingGogGames: TableInfo = read(connection, "gog_games")
        if (!_infoGogGames.equals(_existingGogGames)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |gog_games(app.jalmetra.data.GOGGame).
              | Expected:
              |""".trimMargin() + _infoGogGames + """
              |
              | Found:
              |""".trimMargin() + _existingGogGames)
        }
        val _columnsEpicGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsEpicGames.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("catalog_id", Column("catalog_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("app_name", Column("app_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("namespace", Column("namespace", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("developer", Column("developer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("publisher", Column("publisher", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("is_installed", Column("is_installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("install_path", Column("install_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("platform", Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("version", Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("executable", Column("executable", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("install_size", Column("install_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("download_size", Column("download_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("art_cover", Column("art_cover", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("art_square", Column("art_square", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("art_logo", Column("art_logo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("art_portrait", Column("art_portrait", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("can_run_offline", Column("can_run_offline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("requires_ot", Column("requires_ot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("cloud_save_enabled", Column("cloud_save_enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("save_folder", Column("save_folder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("third_party_managed_app", Column("third_party_managed_app", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("is_ea_managed", Column("is_ea_managed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("is_dlc", Column("is_dlc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("base_game_app_name", Column("base_game_app_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("description", Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("release_date", Column("release_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("genres", Column("genres", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("tags", Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("last_played", Column("last_played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("play_time", Column("play_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("eos_catalog_item_id", Column("eos_catalog_item_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEpicGames.put("eos_app_id", Column("eos_app_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEpicGames: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesEpicGames: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoEpicGames: TableInfo = TableInfo("epic_games", _columnsEpicGames, _foreignKeysEpicGames, _indicesEpicGames)
        val _existingEpicGames: TableInfo = read(connection, "epic_games")
        if (!_infoEpicGames.equals(_existingEpicGames)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |epic_games(app.jalmetra.data.EpicGame).
              | Expected:
              |""".trimMargin() + _infoEpicGames + """
              |
              | Found:
              |""".trimMargin() + _existingEpicGames)
        }
        val _columnsAmazonGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAmazonGames.put("app_id", Column("app_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("product_id", Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("entitlement_id", Column("entitlement_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("is_installed", Column("is_installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("install_path", Column("install_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("art_url", Column("art_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("hero_url", Column("hero_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("purchased_date", Column("purchased_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("developer", Column("developer", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("publisher", Column("publisher", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("release_date", Column("release_date", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("download_size", Column("download_size", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("install_size", Column("install_size", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("version_id", Column("version_id", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("product_sku", Column("product_sku", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("last_played", Column("last_played", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("play_time_minutes", Column("play_time_minutes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsAmazonGames.put("product_json", Column("product_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAmazonGames: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesAmazonGames: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Index arguments are name, unique flag, columns and per-column order; this one is
        // non-unique on product_id ascending, which matches a CREATE INDEX that states no order.
        _indicesAmazonGames.add(TableInfo.Index("index_amazon_games_product_id", false, listOf("product_id"), listOf("ASC")))
        val _infoAmazonGames: TableInfo = TableInfo("amazon_games", _columnsAmazonGames, _foreignKeysAmazonGames, _indicesAmazonGames)
        val _existingAmazonGames: TableInfo = read(connection, "amazon_games")
        if (!_infoAmazonGames.equals(_existingAmazonGames)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |amazon_games(app.jalmetra.data.AmazonGame).
              | Expected:
              |""".trimMargin() + _infoAmazonGames + """
              |
              | Found:
              |""".trimMargin() + _existingAmazonGames)
        }
        val _columnsDownloadingAppInfo: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDownloadingAppInfo.put("appId", Column("appId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadingAppInfo.put("dlcAppIds", Column("dlcAppIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDownloadingAppInfo.put("branch", Column("branch", "TEXT", true, 0, "'public'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDownloadingAppInfo: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesDownloadingAppInfo: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoDownloadingAppInfo: TableInfo = TableInfo("downloading_app_info", _columnsDownloadingAppInfo, _foreignKeysDownloadingAppInfo, _indicesDownloadingAppInfo)
        val _existingDownloadingAppInfo: TableInfo = read(connection, "downloading_app_info")
        if (!_infoDownloadingAppInfo.equals(_existingDownloadingAppInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |downloading_app_info(app.jalmetra.data.DownloadingAppInfo).
              | Expected:
              |""".trimMargin() + _infoDownloadingAppInfo + """
              |
              | Found:
              |""".trimMargin() + _existingDownloadingAppInfo)
        }
        val _columnsSteamUnlockedBranch: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSteamUnlockedBranch.put("appId", Column("appId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamUnlockedBranch.put("branchName", Column("branchName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteamUnlockedBranch.put("password", Column("password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteamUnlockedBranch: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSteamUnlockedBranch: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSteamUnlockedBranch: TableInfo = TableInfo("steam_unlocked_branch", _columnsSteamUnlockedBranch, _foreignKeysSteamUnlockedBranch, _indicesSteamUnlockedBranch)
        val _existingSteamUnlockedBranch: TableInfo = read(connection, "steam_unlocked_branch")
        if (!_infoSteamUnlockedBranch.equals(_existingSteamUnlockedBranch)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |steam_unlocked_branch(app.jalmetra.data.SteamUnlockedBranch).
              | Expected:
              |""".trimMargin() + _infoSteamUnlockedBranch + """
              |
              | Found:
              |""".trimMargin() + _existingSteamUnlockedBranch)
        }
        // Because the method returns at the first mismatch, a difference in mod_install keeps the
        // remaining mod tables and store_games from being checked at all.
        val _columnsModInstall: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModInstall.put("install_id", Column("install_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("app_id", Column("app_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("source", Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The three nexus_ columns are the only mod_install entries expected nullable, matching
        // the DDL.
        _columnsModInstall.put("nexus_game_domain", Column("nexus_game_domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("nexus_mod_id", Column("nexus_mod_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("nexus_file_id", Column("nexus_file_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("mod_name", Column("mod_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("file_name", Column("file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("version", Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("size_bytes", Column("size_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("archive_path", Column("archive_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("extracted_path", Column("extracted_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("enabled", Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("status", Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("created_at", Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("updated_at", Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("downloaded_at", Column("downloaded_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("metadata_json", Column("metadata_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModInstall.put("archive_sha256", Column("archive_sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModInstall: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesModInstall: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesModInstall.add(TableInfo.Index("index_mod_install_app_id", false, listOf("app_id"), listOf("ASC")))
        _indicesModInstall.add(TableInfo.Index("index_mod_install_app_id_source_archive_sha256", false, listOf("app_id", "source", "archive_sha256"), listOf("ASC", "ASC", "ASC")))
        // Only this mod_install index is expected unique, and its column list must follow the
        // CREATE UNIQUE INDEX statement in the same order.
        _indicesModInstall.add(TableInfo.Index("index_mod_install_app_id_source_nexus_game_domain_nexus_mod_id_nexus_file_id", true, listOf("app_id", "source", "nexus_game_domain", "nexus_mod_id", "nexus_file_id"), listOf("ASC", "ASC", "ASC", "ASC", "ASC")))
        val _infoModInstall: TableInfo = TableInfo("mod_install", _columnsModInstall, _foreignKeysModInstall, _indicesModInstall)
        val _existingModInstall: TableInfo = read(connection, "mod_install")
        if (!_infoModInstall.equals(_existingModInstall)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mod_install(app.jalmetra.data.ModInstall).
              | Expected:
              |""".trimMargin() + _infoModInstall + """
              |
              | Found:
              |""".trimMargin() + _existingModInstall)
        }
        val _columnsModProfile: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModProfile.put("profile_id", Column("profile_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfile.put("app_id", Column("app_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfile.put("name", Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfile.put("active", Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfile.put("created_at", Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfile.put("updated_at", Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModProfile: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesModProfile: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesModProfile.add(TableInfo.Index("index_mod_profile_app_id", false, listOf("app_id"), listOf("ASC")))
        // index_mod_profile_app_id_name is expected unique and index_mod_profile_app_id is not, as
        // in createAllTables.
        _indicesModProfile.add(TableInfo.Index("index_mod_profile_app_id_name", true, listOf("app_id", "name"), listOf("ASC", "ASC")))
        val _infoModProfile: TableInfo = TableInfo("mod_profile", _columnsModProfile, _foreignKeysModProfile, _indicesModProfile)
        val _existingModProfile: TableInfo = read(connection, "mod_profile")
        if (!_infoModProfile.equals(_existingModProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mod_profile(app.jalmetra.data.ModProfile).
              | Expected:
              |""".trimMargin() + _infoModProfile + """
              |
              | Found:
              |""".trimMargin() + _existingModProfile)
        }
        val _columnsModProfileInstallState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Composite key: profile_id is position 1 and install_id position 2, the order given in
        // the PRIMARY KEY clause.
        _columnsModProfileInstallState.put("profile_id", Column("profile_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfileInstallState.put("install_id", Column("install_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfileInstallState.put("app_id", Column("app_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfileInstallState.put("enabled", Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfileInstallState.put("priority", Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModProfileInstallState.put("updated_at", Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModProfileInstallState: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // ForeignKey arguments are the parent table, the ON DELETE action, the ON UPDATE action,
        // the child columns and the parent columns; CASCADE and NO ACTION must match the clauses
        // in the CREATE TABLE.
        _foreignKeysModProfileInstallState.add(TableInfo.ForeignKey("mod_profile", "CASCADE", "NO ACTION", listOf("profile_id"), listOf("profile_id")))
        _foreignKeysModProfileInstallState.add(TableInfo.ForeignKey("mod_install", "CASCADE", "NO ACTION", listOf("install_id"), listOf("install_id")))
        val _indicesModProfileInstallState: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesModProfileInstallState.add(TableInfo.Index("index_mod_profile_install_state_app_id", false, listOf("app_id"), listOf("ASC")))
        _indicesModProfileInstallState.add(TableInfo.Index("index_mod_profile_install_state_install_id", false, listOf("install_id"), listOf("ASC")))
        _indicesModProfileInstallState.add(TableInfo.Index("index_mod_profile_install_state_app_id_profile_id_priority", false, listOf("app_id", "profile_id", "priority"), listOf("ASC", "ASC", "ASC")))
        val _infoModProfileInstallState: TableInfo = TableInfo("mod_profile_install_state", _columnsModProfileInstallState, _foreignKeysModProfileInstallState, _indicesModProfileInstallState)
        val _existingModProfileInstallState: TableInfo = read(connection, "mod_profile_install_state")
        if (!_infoModProfileInstallState.equals(_existingModProfileInstallState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mod_profile_install_state(app.jalmetra.data.ModProfileInstallState).
              | Expected:
              |""".trimMargin() + _infoModProfileInstallState + """
              |
              | Found:
              |""".trimMargin() + _existingModProfileInstallState)
        }
        val _columnsModPlacementRecipe: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModPlacementRecipe.put("recipe_id", Column("recipe_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("install_id", Column("install_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("source_subpath", Column("source_subpath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("target_root", Column("target_root", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("target_relative_path", Column("target_relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("target_file_name", Column("target_file_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("mode", Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("strip_prefix_segments", Column("strip_prefix_segments", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("include_source_directory", Column("include_source_directory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModPlacementRecipe.put("enabled", Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModPlacementRecipe: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // mod_placement_recipe expects a single cascading key from install_id to mod_install.
        _foreignKeysModPlacementRecipe.add(TableInfo.ForeignKey("mod_install", "CASCADE", "NO ACTION", listOf("install_id"), listOf("install_id")))
        val _indicesModPlacementRecipe: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesModPlacementRecipe.add(TableInfo.Index("index_mod_placement_recipe_install_id", false, listOf("install_id"), listOf("ASC")))
        val _infoModPlacementRecipe: TableInfo = TableInfo("mod_placement_recipe", _columnsModPlacementRecipe, _foreignKeysModPlacementRecipe, _indicesModPlacementRecipe)
        val _existingModPlacementRecipe: TableInfo = read(connection, "mod_placement_recipe")
        if (!_infoModPlacementRecipe.equals(_existingModPlacementRecipe)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mod_placement_recipe(app.jalmetra.data.ModPlacementRecipe).
              | Expected:
              |""".trimMargin() + _infoModPlacementRecipe + """
              |
              | Found:
              |""".trimMargin() + _existingModPlacementRecipe)
        }
        val _columnsModOverwriteManifest: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsModOverwriteManifest.put("manifest_id", Column("manifest_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("install_id", Column("install_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("target_path", Column("target_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("backup_path", Column("backup_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("original_hash", Column("original_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("original_size", Column("original_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("original_mtime", Column("original_mtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("installed_hash", Column("installed_hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("installed_size", Column("installed_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("installed_mtime", Column("installed_mtime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModOverwriteManifest.put("timestamp", Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModOverwriteManifest: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        // Same cascading key to mod_install as mod_placement_recipe; the two indexes below must
        // both exist in the file.
        _foreignKeysModOverwriteManifest.add(TableInfo.ForeignKey("mod_install", "CASCADE", "NO ACTION", listOf("install_id"), listOf("install_id")))
        val _indicesModOverwriteManifest: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesModOverwriteManifest.add(TableInfo.Index("index_mod_overwrite_manifest_install_id", false, listOf("install_id"), listOf("ASC")))
        _indicesModOverwriteManifest.add(TableInfo.Index("index_mod_overwrite_manifest_target_path", false, listOf("target_path"), listOf("ASC")))
        val _infoModOverwriteManifest: TableInfo = TableInfo("mod_overwrite_manifest", _columnsModOverwriteManifest, _foreignKeysModOverwriteManifest, _indicesModOverwriteManifest)
        val _existingModOverwriteManifest: TableInfo = read(connection, "mod_overwrite_manifest")
        if (!_infoModOverwriteManifest.equals(_existingModOverwriteManifest)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mod_overwrite_manifest(app.jalmetra.data.ModOverwriteManifest).
              | Expected:
              |""".trimMargin() + _infoModOverwriteManifest + """
              |
              | Found:
              |""".trimMargin() + _existingModOverwriteManifest)
        }
        // store_games is checked last; none of its columns has a default, so every default
        // argument is null.
        val _columnsStoreGames: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStoreGames.put("app_id", Column("app_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("source", Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("product_id", Column("product_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("title", Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("icon_url", Column("icon_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("cover_url", Column("cover_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("hero_url", Column("hero_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("developer", Column("developer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("release_date", Column("release_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("download_size", Column("download_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("is_installed", Column("is_installed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("install_path", Column("install_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("install_size", Column("install_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("installed_version", Column("installed_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("latest_version", Column("latest_version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("unsupported_reason", Column("unsupported_reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("metadata", Column("metadata", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStoreGames.put("last_played", Column("last_played", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStoreGames: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesStoreGames: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Expects the unique (source, product_id) index from createAllTables.
        _indicesStoreGames.add(TableInfo.Index("index_store_games_source_product_id", true, listOf("source", "product_id"), listOf("ASC", "ASC")))
        val _infoStoreGames: TableInfo = TableInfo("store_games", _columnsStoreGames, _foreignKeysStoreGames, _indicesStoreGames)
        val _existingStoreGames: TableInfo = read(connection, "store_games")
        if (!_infoStoreGames.equals(_existingStoreGames)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |store_games(app.jalmetra.data.StoreGame).
              | Expected:
              |""".trimMargin() + _infoStoreGames + """
              |
              | Found:
              |""".trimMargin() + _existingStoreGames)
        }
        // Reached only when every table matched; the null message means there is nothing to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Names the tables Room watches so observers are told when one of them is written. The
   * shadow-table and view maps are empty, matching a schema with no full-text tables or views. A
   * new table has to be added here as well as to createAllTables, or writes to it will not reach
   * observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_info", "cached_license", "app_change_numbers", "encrypted_app_ticket", "app_file_change_lists", "library_play_history", "steam_app", "steam_file_hash_cache", "steam_license", "gog_games", "epic_games", "amazon_games", "downloading_app_info", "steam_unlocked_branch", "mod_install", "mod_profile", "mod_profile_install_state", "mod_placement_recipe", "mod_overwrite_manifest", "store_games")
  }

  /**
   * Empties the same twenty tables. true tells Room the schema has foreign keys, so it defers
   * their checks while the tables are emptied in this order.
   */
  public override fun clearAllTables() {
    // Only rows are deleted: the tables, their indexes and room_master_table remain, so the stored
    // version and identity hash are unchanged and the file opens afterward without a migration.
    super.performClear(true, "app_info", "cached_license", "app_change_numbers", "encrypted_app_ticket", "app_file_change_lists", "library_play_history", "steam_app", "steam_file_hash_cache", "steam_license", "gog_games", "epic_games", "amazon_games", "downloading_app_info", "steam_unlocked_branch", "mod_install", "mod_profile", "mod_profile_install_state", "mod_placement_recipe", "mod_overwrite_manifest", "store_games")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. Room compares
   * this map with the converters handed to the database builder and throws if a converter a DAO
   * needs was not supplied, so such a DAO cannot be used with a builder that omits it.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(SteamLicenseDao::class, SteamLicenseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SteamAppDao::class, SteamAppDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SteamFileHashCacheDao::class, SteamFileHashCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChangeNumbersDao::class, ChangeNumbersDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FileChangeListsDao::class, FileChangeListsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LibraryPlayHistoryDao::class, LibraryPlayHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppInfoDao::class, AppInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CachedLicenseDao::class, CachedLicenseDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EncryptedAppTicketDao::class, EncryptedAppTicketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GOGGameDao::class, GOGGameDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EpicGameDao::class, EpicGameDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AmazonGameDao::class, AmazonGameDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StoreGameDao::class, StoreGameDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DownloadingAppInfoDao::class, DownloadingAppInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SteamUnlockedBranchDao::class, SteamUnlockedBranchDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ModDao::class, ModDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: none of the automatic migrations below asks for a spec object, so
   * createAutoMigrations receives an empty map.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Each entry performs the single version step named by its two numbers; Room combines these with
   * any migrations given to the builder to find a path from a file's stored version up to 31. The
   * autoMigrationSpecs map is not read here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    // The earliest step starts at 8, so a file stored at a lower version has no automatic path in
    // this list.
    _autoMigrations.add(PluviaDatabase_AutoMigration_8_9_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_9_10_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_10_11_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_11_12_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_12_13_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_13_14_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_14_15_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_15_16_Impl())
    // No entry in this list begins at 16, 23, 24, 26 or 28, so these automatic steps alone cannot
    // carry a file across those versions.
    _autoMigrations.add(PluviaDatabase_AutoMigration_17_18_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_18_19_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_19_20_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_20_21_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_21_22_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_22_23_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_25_26_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_27_28_Impl())
    _autoMigrations.add(PluviaDatabase_AutoMigration_29_30_Impl())
    // The last step ends at 31, the version passed to the open delegate; a later schema version
    // would need a step ending at it.
    _autoMigrations.add(PluviaDatabase_AutoMigration_30_31_Impl())
    return _autoMigrations
  }

  /**
   * Each accessor reads its lazy field, so the first call builds the DAO and every later call
   * returns that same instance.
   */
  public override fun steamLicenseDao(): SteamLicenseDao = _steamLicenseDao.value

  public override fun steamAppDao(): SteamAppDao = _steamAppDao.value

  public override fun steamFileHashCacheDao(): SteamFileHashCacheDao = _steamFileHashCacheDao.value

  /**
   * The accessor name differs from its field and type: appChangeNumbersDao returns the
   * ChangeNumbersDao held in _changeNumbersDao.
   */
  public override fun appChangeNumbersDao(): ChangeNumbersDao = _changeNumbersDao.value

  /**
   * Likewise appFileChangeListsDao returns the FileChangeListsDao held in _fileChangeListsDao.
   */
  public override fun appFileChangeListsDao(): FileChangeListsDao = _fileChangeListsDao.value

  public override fun libraryPlayHistoryDao(): LibraryPlayHistoryDao = _libraryPlayHistoryDao.value

  public override fun appInfoDao(): AppInfoDao = _appInfoDao.value

  public override fun cachedLicenseDao(): CachedLicenseDao = _cachedLicenseDao.value

  public override fun encryptedAppTicketDao(): EncryptedAppTicketDao = _encryptedAppTicketDao.value

  /**
   * gogGameDao reads the field spelled _gOGGameDao.
   */
  public override fun gogGameDao(): GOGGameDao = _gOGGameDao.value

  public override fun epicGameDao(): EpicGameDao = _epicGameDao.value

  public override fun amazonGameDao(): AmazonGameDao = _amazonGameDao.value

  public override fun storeGameDao(): StoreGameDao = _storeGameDao.value

  public override fun downloadingAppInfoDao(): DownloadingAppInfoDao = _downloadingAppInfoDao.value

  public override fun steamUnlockedBranchDao(): SteamUnlockedBranchDao = _steamUnlockedBranchDao.value

  public override fun modDao(): ModDao = _modDao.value
}
