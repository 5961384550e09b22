package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.BranchInfo
import app.jalmetra.data.DepotInfo
import app.jalmetra.data.SteamApp
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.LicenseConverter
import app.jalmetra.enums.AppType

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Implements SteamAppDao over the steam_app table. The owner and DLC id lists go through
 * LicenseConverter, the app type and the branches through AppConverter.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SteamAppDao_Impl(
  __db: RoomDatabase,
) : SteamAppDao {
  private val __db: RoomDatabase

  private val __licenseConverter: LicenseConverter = LicenseConverter()

  private val __appConverter: AppConverter = AppConverter()

  private val __insertAdapterOfSteamApp: EntityInsertAdapter<SteamApp>
  init {
    this.__db = __db
    this.__insertAdapterOfSteamApp = object : EntityInsertAdapter<SteamApp>() {
      // OR REPLACE overwrites the stored product info of an app that is sent again.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `steam_app` (`id`,`package_id`,`owner_account_id`,`license_flags`,`received_pics`,`last_change_number`,`ufs_parse_version`,`depots`,`branches`,`name`,`type`,`os_list`,`release_state`,`release_date`,`metacritic_score`,`metacritic_full_url`,`logo_hash`,`logo_small_hash`,`icon_hash`,`client_icon_hash`,`client_tga_hash`,`small_capsule`,`header_image`,`library_assets`,`primary_genre`,`review_score`,`review_percentage`,`controller_support`,`demo_of_app_id`,`developer`,`publisher`,`homepage_url`,`game_manual_url`,`load_all_before_launch`,`dlc_app_ids`,`is_free_app`,`dlc_for_app_id`,`must_own_app_to_purchase`,`dlc_available_on_store`,`optional_dlc`,`game_dir`,`install_script`,`no_servers`,`order`,`primary_cache`,`valid_os_list`,`third_party_cd_key`,`visible_only_when_installed`,`visible_only_when_subscribed`,`launch_eula_url`,`require_default_install_folder`,`content_type`,`install_dir`,`use_launch_cmd_line`,`launch_without_workshop_updates`,`use_mms`,`install_script_signature`,`install_script_override`,`config`,`ufs`,`workshop_mods`,`enabled_workshop_item_ids`,`workshop_download_pending`,`is_vr_only`,`is_vr_supported`,`eulas`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions follow the column list in the query; Booleans are stored as 1 or 0.
      protected override fun bind(statement: SQLiteStatement, entity: SteamApp) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.packageId.toLong())
        val _tmp: String = __licenseConverter.fromIntList(entity.ownerAccountId)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.licenseFlags.toLong())
        val _tmp_1: Int = if (entity.receivedPics) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.lastChangeNumber.toLong())
        statement.bindLong(7, entity.ufsParseVersion.toLong())
        val _tmp_2: String = __appConverter.fromDepots(entity.depots)
        statement.bindText(8, _tmp_2)
        val _tmp_3: String = __appConverter.fromBranches(entity.branches)
        statement.bindText(9, _tmp_3)
        statement.bindText(10, entity.name)
        val _tmp_4: Int = __appConverter.fromAppType(entity.type)
        statement.bindLong(11, _tmp_4.toLong())
        statement.bindLong(12, entity.osList.toLong())
        statement.bindLong(13, entity.releaseState.toLong())
        statement.bindLong(14, entity.releaseDate)
        statement.bindLong(15, entity.metacriticScore.toLong())
        statement.bindText(16, entity.metacriticFullUrl)
        statement.bindText(17, entity.logoHash)
        statement.bindText(18, entity.logoSmallHash)
        statement.bindText(19, entity.iconHash)
        statement.bindText(20, entity.clientIconHash)
        statement.bindText(21, entity.clientTgaHash)
        statement.bindText(22, entity.smallCapsule)
        statement.bindText(23, entity.headerImage)
        statement.bindText(24, entity.libraryAssets)
        statement.bindLong(25, entity.primaryGenre.toLong())
        statement.bindLong(26, entity.reviewScore.toLong())
        statement.bindLong(27, entity.reviewPercentage.toLong())
        statement.bindLong(28, entity.controllerSupport.toLong())
        statement.bindLong(29, entity.demoOfAppId.toLong())
        statement.bindText(30, entity.developer)
        statement.bindText(31, entity.publisher)
        statement.bindText(32, entity.homepageUrl)
        statement.bindText(33, entity.gameManualUrl)
        val _tmp_5: Int = if (entity.loadAllBeforeLaunch) 1 else 0
        statement.bindLong(34, _tmp_5.toLong())
        val _tmp_6: String = __licenseConverter.fromIntList(entity.dlcAppIds)
        statement.bindText(35, _tmp_6)
        val _tmp_7: Int = if (entity.isFreeApp) 1 else 0
        statement.bindLong(36, _tmp_7.toLong())
        statement.bindLong(37, entity.dlcForAppId.toLong())
        val _tmp_8: Int = if (entity.mustOwnAppToPurchase) 1 else 0
        statement.bindLong(38, _tmp_8.toLong())
        val _tmp_9: Int = if (entity.dlcAvailableOnStore) 1 else 0
        statement.bindLong(39, _tmp_9.toLong())
        val _tmp_10: Int = if (entity.optionalDlc) 1 else 0
        statement.bindLong(40, _tmp_10.toLong())
        statement.bindText(41, entity.gameDir)
        statement.bindText(42, entity.installScript)
        val _tmp_11: Int = if (entity.noServers) 1 else 0
        statement.bindLong(43, _tmp_11.toLong())
        statement.bindLong(44, entity.order.toLong())
        val _tmp_12: Int = if (entity.primaryCache) 1 else 0
        statement.bindLong(45, _tmp_12.toLong())
        statement.bindLong(46, entity.validOsList.toLong())
        val _tmp_13: Int = if (entity.thirdPartyCdKey) 1 else 0
        statement.bindLong(47, _tmp_13.toLong())
        val _tmp_14: Int = if (entity.visibleOnlyWhenInstalled) 1 else 0
        statement.bindLong(48, _tmp_14.toLong())
        val _tmp_15: Int = if (entity.visibleOnlyWhenSubscribed) 1 else 0
        statement.bindLong(49, _tmp_15.toLong())
        statement.bindText(50, entity.launchEulaUrl)
        val _tmp_16: Int = if (entity.requireDefaultInstallFolder) 1 else 0
        statement.bindLong(51, _tmp_16.toLong())
        statement.bindLong(52, entity.contentType.toLong())
        statement.bindText(53, entity.installDir)
        val _tmp_17: Int = if (entity.useLaunchCmdLine) 1 else 0
        statement.bindLong(54, _tmp_17.toLong())
        val _tmp_18: Int = if (entity.launchWithoutWorkshopUpdates) 1 else 0
        statement.bindLong(55, _tmp_18.toLong())
        val _tmp_19: Int = if (entity.useMms) 1 else 0
        statement.bindLong(56, _tmp_19.toLong())
        statement.bindText(57, entity.installScriptSignature)
        val _tmp_20: Int = if (entity.installScriptOverride) 1 else 0
        statement.bindLong(58, _tmp_20.toLong())
        statement.bindText(59, entity.config)
        statement.bindText(60, entity.ufs)
        val _tmp_21: Int = if (entity.workshopMods) 1 else 0
        statement.bindLong(61, _tmp_21.toLong())
        statement.bindText(62, entity.enabledWorkshopItemIds)
        val _tmp_22: Int = if (entity.workshopDownloadPending) 1 else 0
        statement.bindLong(63, _tmp_22.toLong())
        val _tmp_23: Int = if (entity.isVrOnly) 1 else 0
        statement.bindLong(64, _tmp_23.toLong())
        val _tmp_24: Int = if (entity.isVrSupported) 1 else 0
        statement.bindLong(65, _tmp_24.toLong())
        statement.bindText(66, entity.eulas)
      }
    }
  }

  /**
   * Writes take a writable connection inside a transaction.
   */
  public override suspend fun insertAll(apps: List<SteamApp>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSteamApp.insert(_connection, apps)
  }

  public override suspend fun getOwnedAppIds(type: AppType): List<Int> {
    val _sql: String = "SELECT id FROM steam_app WHERE type = ? AND package_id IN (SELECT packageId FROM steam_license)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, __appConverter.fromAppType(type).toLong())
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0).toInt())
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // The same query as getOwnedAppIds, run again after each change to either table.
  public override fun observeOwnedAppIds(type: AppType): Flow<List<Int>> =
      __db.invalidationTracker.createFlow("steam_app", "steam_license").map { getOwnedAppIds(type) }

  /**
   * Reads take a read-only connection without a transaction; columns are found by name.
   */
  public override suspend fun findApp(appId: Int): SteamApp? {
    val _sql: String = "SELECT * FROM steam_app WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "package_id")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "owner_account_id")
        val _columnIndexOfLicenseFlags: Int = getColumnIndexOrThrow(_stmt, "license_flags")
        val _columnIndexOfReceivedPics: Int = getColumnIndexOrThrow(_stmt, "received_pics")
        val _columnIndexOfLastChangeNumber: Int = getColumnIndexOrThrow(_stmt, "last_change_number")
        val _columnIndexOfUfsParseVersion: Int = getColumnIndexOrThrow(_stmt, "ufs_parse_version")
        val _columnIndexOfDepots: Int = getColumnIndexOrThrow(_stmt, "depots")
        val _columnIndexOfBranches: Int = getColumnIndexOrThrow(_stmt, "branches")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfOsList: Int = getColumnIndexOrThrow(_stmt, "os_list")
        val _columnIndexOfReleaseState: Int = getColumnIndexOrThrow(_stmt, "release_state")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfMetacriticScore: Int = getColumnIndexOrThrow(_stmt, "metacritic_score")
        val _columnIndexOfMetacriticFullUrl: Int = getColumnIndexOrThrow(_stmt, "metacritic_full_url")
        val _columnIndexOfLogoHash: Int = getColumnIndexOrThrow(_stmt, "logo_hash")
        val _columnIndexOfLogoSmallHash: Int = getColumnIndexOrThrow(_stmt, "logo_small_hash")
        val _columnIndexOfIconHash: Int = getColumnIndexOrThrow(_stmt, "icon_hash")
        val _columnIndexOfClientIconHash: Int = getColumnIndexOrThrow(_stmt, "client_icon_hash")
        val _columnIndexOfClientTgaHash: Int = getColumnIndexOrThrow(_stmt, "client_tga_hash")
        val _columnIndexOfSmallCapsule: Int = getColumnIndexOrThrow(_stmt, "small_capsule")
        val _columnIndexOfHeaderImage: Int = getColumnIndexOrThrow(_stmt, "header_image")
        val _columnIndexOfLibraryAssets: Int = getColumnIndexOrThrow(_stmt, "library_assets")
        val _columnIndexOfPrimaryGenre: Int = getColumnIndexOrThrow(_stmt, "primary_genre")
        val _columnIndexOfReviewScore: Int = getColumnIndexOrThrow(_stmt, "review_score")
        val _columnIndexOfReviewPercentage: Int = getColumnIndexOrThrow(_stmt, "review_percentage")
        val _columnIndexOfControllerSupport: Int = getColumnIndexOrThrow(_stmt, "controller_support")
        val _columnIndexOfDemoOfAppId: Int = getColumnIndexOrThrow(_stmt, "demo_of_app_id")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfHomepageUrl: Int = getColumnIndexOrThrow(_stmt, "homepage_url")
        val _columnIndexOfGameManualUrl: Int = getColumnIndexOrThrow(_stmt, "game_manual_url")
        val _columnIndexOfLoadAllBeforeLaunch: Int = getColumnIndexOrThrow(_stmt, "load_all_before_launch")
        val _columnIndexOfDlcAppIds: Int = getColumnIndexOrThrow(_stmt, "dlc_app_ids")
        val _columnIndexOfIsFreeApp: Int = getColumnIndexOrThrow(_stmt, "is_free_app")
        val _columnIndexOfDlcForAppId: Int = getColumnIndexOrThrow(_stmt, "dlc_for_app_id")
        val _columnIndexOfMustOwnAppToPurchase: Int = getColumnIndexOrThrow(_stmt, "must_own_app_to_purchase")
        val _columnIndexOfDlcAvailableOnStore: Int = getColumnIndexOrThrow(_stmt, "dlc_available_on_store")
        val _columnIndexOfOptionalDlc: Int = getColumnIndexOrThrow(_stmt, "optional_dlc")
        val _columnIndexOfGameDir: Int = getColumnIndexOrThrow(_stmt, "game_dir")
        val _columnIndexOfInstallScript: Int = getColumnIndexOrThrow(_stmt, "install_script")
        val _columnIndexOfNoServers: Int = getColumnIndexOrThrow(_stmt, "no_servers")
        val _columnIndexOfOrder: Int = getColumnIndexOrThrow(_stmt, "order")
        val _columnIndexOfPrimaryCache: Int = getColumnIndexOrThrow(_stmt, "primary_cache")
        val _columnIndexOfValidOsList: Int = getColumnIndexOrThrow(_stmt, "valid_os_list")
        val _columnIndexOfThirdPartyCdKey: Int = getColumnIndexOrThrow(_stmt, "third_party_cd_key")
        val _columnIndexOfVisibleOnlyWhenInstalled: Int = getColumnIndexOrThrow(_stmt, "visible_only_when_installed")
        val _columnIndexOfVisibleOnlyWhenSubscribed: Int = getColumnIndexOrThrow(_stmt, "visible_only_when_subscribed")
        val _columnIndexOfLaunchEulaUrl: Int = getColumnIndexOrThrow(_stmt, "launch_eula_url")
        val _columnIndexOfRequireDefaultInstallFolder: Int = getColumnIndexOrThrow(_stmt, "require_default_install_folder")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "content_type")
        val _columnIndexOfInstallDir: Int = getColumnIndexOrThrow(_stmt, "install_dir")
        val _columnIndexOfUseLaunchCmdLine: Int = getColumnIndexOrThrow(_stmt, "use_launch_cmd_line")
        val _columnIndexOfLaunchWithoutWorkshopUpdates: Int = getColumnIndexOrThrow(_stmt, "launch_without_workshop_updates")
        val _columnIndexOfUseMms: Int = getColumnIndexOrThrow(_stmt, "use_mms")
        val _columnIndexOfInstallScriptSignature: Int = getColumnIndexOrThrow(_stmt, "install_script_signature")
        val _columnIndexOfInstallScriptOverride: Int = getColumnIndexOrThrow(_stmt, "install_script_override")
        val _columnIndexOfConfig: Int = getColumnIndexOrThrow(_stmt, "config")
        val _columnIndexOfUfs: Int = getColumnIndexOrThrow(_stmt, "ufs")
        val _columnIndexOfWorkshopMods: Int = getColumnIndexOrThrow(_stmt, "workshop_mods")
        val _columnIndexOfEnabledWorkshopItemIds: Int = getColumnIndexOrThrow(_stmt, "enabled_workshop_item_ids")
        val _columnIndexOfWorkshopDownloadPending: Int = getColumnIndexOrThrow(_stmt, "workshop_download_pending")
        val _columnIndexOfIsVrOnly: Int = getColumnIndexOrThrow(_stmt, "is_vr_only")
        val _columnIndexOfIsVrSupported: Int = getColumnIndexOrThrow(_stmt, "is_vr_supported")
        val _columnIndexOfEulas: Int = getColumnIndexOrThrow(_stmt, "eulas")
        // Only the first row is stepped. An absent id yields null.
        val _result: SteamApp?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpPackageId: Int
          _tmpPackageId = _stmt.getLong(_columnIndexOfPackageId).toInt()
          val _tmpOwnerAccountId: List<Int>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfOwnerAccountId)
          _tmpOwnerAccountId = __licenseConverter.toIntList(_tmp)
          val _tmpLicenseFlags: Int
          _tmpLicenseFlags = _stmt.getLong(_columnIndexOfLicenseFlags).toInt()
          val _tmpReceivedPics: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfReceivedPics).toInt()
          _tmpReceivedPics = _tmp_1 != 0
          val _tmpLastChangeNumber: Int
          _tmpLastChangeNumber = _stmt.getLong(_columnIndexOfLastChangeNumber).toInt()
          val _tmpUfsParseVersion: Int
          _tmpUfsParseVersion = _stmt.getLong(_columnIndexOfUfsParseVersion).toInt()
          val _tmpDepots: Map<Int, DepotInfo>
          val _tmp_24: String
          _tmp_24 = _stmt.getText(_columnIndexOfDepots)
          _tmpDepots = __appConverter.toDepots(_tmp_24)
          val _tmpBranches: Map<String, BranchInfo>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfBranches)
          _tmpBranches = __appConverter.toBranches(_tmp_2)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpOsList: Int
          _tmpOsList = _stmt.getLong(_columnIndexOfOsList).toInt()
          val _tmpReleaseState: Int
          _tmpReleaseState = _stmt.getLong(_columnIndexOfReleaseState).toInt()
          val _tmpReleaseDate: Long
          _tmpReleaseDate = _stmt.getLong(_columnIndexOfReleaseDate)
          val _tmpMetacriticScore: Int
          _tmpMetacriticScore = _stmt.getLong(_columnIndexOfMetacriticScore).toInt()
          val _tmpMetacriticFullUrl: String
          _tmpMetacriticFullUrl = _stmt.getText(_columnIndexOfMetacriticFullUrl)
          val _tmpLogoHash: String
          _tmpLogoHash = _stmt.getText(_columnIndexOfLogoHash)
          val _tmpLogoSmallHash: String
          _tmpLogoSmallHash = _stmt.getText(_columnIndexOfLogoSmallHash)
          val _tmpIconHash: String
          _tmpIconHash = _stmt.getText(_columnIndexOfIconHash)
          val _tmpClientIconHash: String
          _tmpClientIconHash = _stmt.getText(_columnIndexOfClientIconHash)
          val _tmpClientTgaHash: String
          _tmpClientTgaHash = _stmt.getText(_columnIndexOfClientTgaHash)
          val _tmpSmallCapsule: String
          _tmpSmallCapsule = _stmt.getText(_columnIndexOfSmallCapsule)
          val _tmpHeaderImage: String
          _tmpHeaderImage = _stmt.getText(_columnIndexOfHeaderImage)
          val _tmpLibraryAssets: String
          _tmpLibraryAssets = _stmt.getText(_columnIndexOfLibraryAssets)
          val _tmpPrimaryGenre: Int
          _tmpPrimaryGenre = _stmt.getLong(_columnIndexOfPrimaryGenre).toInt()
          val _tmpReviewScore: Int
          _tmpReviewScore = _stmt.getLong(_columnIndexOfReviewScore).toInt()
          val _tmpReviewPercentage: Int
          _tmpReviewPercentage = _stmt.getLong(_columnIndexOfReviewPercentage).toInt()
          val _tmpControllerSupport: Int
          _tmpControllerSupport = _stmt.getLong(_columnIndexOfControllerSupport).toInt()
          val _tmpDemoOfAppId: Int
          _tmpDemoOfAppId = _stmt.getLong(_columnIndexOfDemoOfAppId).toInt()
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpHomepageUrl: String
          _tmpHomepageUrl = _stmt.getText(_columnIndexOfHomepageUrl)
          val _tmpGameManualUrl: String
          _tmpGameManualUrl = _stmt.getText(_columnIndexOfGameManualUrl)
          val _tmpLoadAllBeforeLaunch: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLoadAllBeforeLaunch).toInt()
          _tmpLoadAllBeforeLaunch = _tmp_4 != 0
          val _tmpDlcAppIds: List<Int>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfDlcAppIds)
          _tmpDlcAppIds = __licenseConverter.toIntList(_tmp_5)
          val _tmpIsFreeApp: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsFreeApp).toInt()
          _tmpIsFreeApp = _tmp_6 != 0
          val _tmpDlcForAppId: Int
          _tmpDlcForAppId = _stmt.getLong(_columnIndexOfDlcForAppId).toInt()
          val _tmpMustOwnAppToPurchase: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfMustOwnAppToPurchase).toInt()
          _tmpMustOwnAppToPurchase = _tmp_7 != 0
          val _tmpDlcAvailableOnStore: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfDlcAvailableOnStore).toInt()
          _tmpDlcAvailableOnStore = _tmp_8 != 0
          val _tmpOptionalDlc: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfOptionalDlc).toInt()
          _tmpOptionalDlc = _tmp_9 != 0
          val _tmpGameDir: String
          _tmpGameDir = _stmt.getText(_columnIndexOfGameDir)
          val _tmpInstallScript: String
          _tmpInstallScript = _stmt.getText(_columnIndexOfInstallScript)
          val _tmpNoServers: Boolean
          val _tmp_10: Int
          _tmp_10 = _stmt.getLong(_columnIndexOfNoServers).toInt()
          _tmpNoServers = _tmp_10 != 0
          val _tmpOrder: Int
          _tmpOrder = _stmt.getLong(_columnIndexOfOrder).toInt()
          val _tmpPrimaryCache: Boolean
          val _tmp_11: Int
          _tmp_11 = _stmt.getLong(_columnIndexOfPrimaryCache).toInt()
          _tmpPrimaryCache = _tmp_11 != 0
          val _tmpValidOsList: Int
          _tmpValidOsList = _stmt.getLong(_columnIndexOfValidOsList).toInt()
          val _tmpThirdPartyCdKey: Boolean
          val _tmp_12: Int
          _tmp_12 = _stmt.getLong(_columnIndexOfThirdPartyCdKey).toInt()
          _tmpThirdPartyCdKey = _tmp_12 != 0
          val _tmpVisibleOnlyWhenInstalled: Boolean
          val _tmp_13: Int
          _tmp_13 = _stmt.getLong(_columnIndexOfVisibleOnlyWhenInstalled).toInt()
          _tmpVisibleOnlyWhenInstalled = _tmp_13 != 0
          val _tmpVisibleOnlyWhenSubscribed: Boolean
          val _tmp_14: Int
          _tmp_14 = _stmt.getLong(_columnIndexOfVisibleOnlyWhenSubscribed).toInt()
          _tmpVisibleOnlyWhenSubscribed = _tmp_14 != 0
          val _tmpLaunchEulaUrl: String
          _tmpLaunchEulaUrl = _stmt.getText(_columnIndexOfLaunchEulaUrl)
          val _tmpRequireDefaultInstallFolder: Boolean
          val _tmp_15: Int
          _tmp_15 = _stmt.getLong(_columnIndexOfRequireDefaultInstallFolder).toInt()
          _tmpRequireDefaultInstallFolder = _tmp_15 != 0
          val _tmpContentType: Int
          _tmpContentType = _stmt.getLong(_columnIndexOfContentType).toInt()
          val _tmpInstallDir: String
          _tmpInstallDir = _stmt.getText(_columnIndexOfInstallDir)
          val _tmpUseLaunchCmdLine: Boolean
          val _tmp_16: Int
          _tmp_16 = _stmt.getLong(_columnIndexOfUseLaunchCmdLine).toInt()
          _tmpUseLaunchCmdLine = _tmp_16 != 0
          val _tmpLaunchWithoutWorkshopUpdates: Boolean
          val _tmp_17: Int
          _tmp_17 = _stmt.getLong(_columnIndexOfLaunchWithoutWorkshopUpdates).toInt()
          _tmpLaunchWithoutWorkshopUpdates = _tmp_17 != 0
          val _tmpUseMms: Boolean
          val _tmp_18: Int
          _tmp_18 = _stmt.getLong(_columnIndexOfUseMms).toInt()
          _tmpUseMms = _tmp_18 != 0
          val _tmpInstallScriptSignature: String
          _tmpInstallScriptSignature = _stmt.getText(_columnIndexOfInstallScriptSignature)
          val _tmpInstallScriptOverride: Boolean
          val _tmp_19: Int
          _tmp_19 = _stmt.getLong(_columnIndexOfInstallScriptOverride).toInt()
          _tmpInstallScriptOverride = _tmp_19 != 0
          val _tmpConfig: String
          _tmpConfig = _stmt.getText(_columnIndexOfConfig)
          val _tmpUfs: String
          _tmpUfs = _stmt.getText(_columnIndexOfUfs)
          val _tmpWorkshopMods: Boolean
          val _tmp_20: Int
          _tmp_20 = _stmt.getLong(_columnIndexOfWorkshopMods).toInt()
          _tmpWorkshopMods = _tmp_20 != 0
          val _tmpEnabledWorkshopItemIds: String
          _tmpEnabledWorkshopItemIds = _stmt.getText(_columnIndexOfEnabledWorkshopItemIds)
          val _tmpWorkshopDownloadPending: Boolean
          val _tmp_21: Int
          _tmp_21 = _stmt.getLong(_columnIndexOfWorkshopDownloadPending).toInt()
          _tmpWorkshopDownloadPending = _tmp_21 != 0
          val _tmpIsVrOnly: Boolean
          val _tmp_22: Int
          _tmp_22 = _stmt.getLong(_columnIndexOfIsVrOnly).toInt()
          _tmpIsVrOnly = _tmp_22 != 0
          val _tmpIsVrSupported: Boolean
          val _tmp_23: Int
          _tmp_23 = _stmt.getLong(_columnIndexOfIsVrSupported).toInt()
          _tmpIsVrSupported = _tmp_23 != 0
          val _tmpEulas: String
          _tmpEulas = _stmt.getText(_columnIndexOfEulas)
          _result = SteamApp(_tmpId,_tmpPackageId,_tmpOwnerAccountId,_tmpLicenseFlags,_tmpReceivedPics,_tmpLastChangeNumber,_tmpUfsParseVersion,_tmpDepots,_tmpBranches,_tmpName,_tmpType,_tmpOsList,_tmpReleaseState,_tmpReleaseDate,_tmpMetacriticScore,_tmpMetacriticFullUrl,_tmpLogoHash,_tmpLogoSmallHash,_tmpIconHash,_tmpClientIconHash,_tmpClientTgaHash,_tmpSmallCapsule,_tmpHeaderImage,_tmpLibraryAssets,_tmpPrimaryGenre,_tmpReviewScore,_tmpReviewPercentage,_tmpControllerSupport,_tmpDemoOfAppId,_tmpDeveloper,_tmpPublisher,_tmpHomepageUrl,_tmpGameManualUrl,_tmpLoadAllBeforeLaunch,_tmpDlcAppIds,_tmpIsFreeApp,_tmpDlcForAppId,_tmpMustOwnAppToPurchase,_tmpDlcAvailableOnStore,_tmpOptionalDlc,_tmpGameDir,_tmpInstallScript,_tmpNoServers,_tmpOrder,_tmpPrimaryCache,_tmpValidOsList,_tmpThirdPartyCdKey,_tmpVisibleOnlyWhenInstalled,_tmpVisibleOnlyWhenSubscribed,_tmpLaunchEulaUrl,_tmpRequireDefaultInstallFolder,_tmpContentType,_tmpInstallDir,_tmpUseLaunchCmdLine,_tmpLaunchWithoutWorkshopUpdates,_tmpUseMms,_tmpInstallScriptSignature,_tmpInstallScriptOverride,_tmpConfig,_tmpUfs,_tmpWorkshopMods,_tmpEnabledWorkshopItemIds,_tmpWorkshopDownloadPending,_tmpIsVrOnly,_tmpIsVrSupported,_tmpEulas)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The converters are built in this class, so none is asked of the database.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
