package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import app.jalmetra.enums.AppType

/**
 * A Steam app as its PICS product info describes it: owning package and licence, type, names,
 * artwork hashes, store data, DLC, install script and launch settings, plus this app's workshop and
 * VR flags. The branches are kept by name ([BranchInfo]) and the depots by id ([DepotInfo]); the
 * other structured parts that Steam sends as key/value trees (library assets, config, UFS, EULAs)
 * are kept as their stored text.
 */
@Entity(tableName = "steam_app")
data class SteamApp(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: Int,
    @ColumnInfo(name = "package_id")
    val packageId: Int = 0,
    @ColumnInfo(name = "owner_account_id")
    val ownerAccountId: List<Int> = emptyList(),
    @ColumnInfo(name = "license_flags")
    val licenseFlags: Int = 0,
    @ColumnInfo(name = "received_pics")
    val receivedPics: Boolean = false,
    @ColumnInfo(name = "last_change_number")
    val lastChangeNumber: Int = 0,
    @ColumnInfo(name = "ufs_parse_version", defaultValue = "0")
    val ufsParseVersion: Int = 0,
    @ColumnInfo(name = "depots")
    val depots: Map<Int, DepotInfo> = emptyMap(),
    @ColumnInfo(name = "branches")
    val branches: Map<String, BranchInfo> = emptyMap(),
    @ColumnInfo(name = "name")
    val name: String = "",
    @ColumnInfo(name = "type")
    val type: AppType = AppType.INVALID,
    @ColumnInfo(name = "os_list")
    val osList: Int = 0,
    @ColumnInfo(name = "release_state")
    val releaseState: Int = 0,
    @ColumnInfo(name = "release_date")
    val releaseDate: Long = 0,
    @ColumnInfo(name = "metacritic_score")
    val metacriticScore: Int = 0,
    @ColumnInfo(name = "metacritic_full_url")
    val metacriticFullUrl: String = "",
    @ColumnInfo(name = "logo_hash")
    val logoHash: String = "",
    @ColumnInfo(name = "logo_small_hash")
    val logoSmallHash: String = "",
    @ColumnInfo(name = "icon_hash")
    val iconHash: String = "",
    @ColumnInfo(name = "client_icon_hash")
    val clientIconHash: String = "",
    @ColumnInfo(name = "client_tga_hash")
    val clientTgaHash: String = "",
    @ColumnInfo(name = "small_capsule")
    val smallCapsule: String = "",
    @ColumnInfo(name = "header_image")
    val headerImage: String = "",
    @ColumnInfo(name = "library_assets")
    val libraryAssets: String = "",
    @ColumnInfo(name = "primary_genre")
    val primaryGenre: Int = 0,
    @ColumnInfo(name = "review_score")
    val reviewScore: Int = 0,
    @ColumnInfo(name = "review_percentage")
    val reviewPercentage: Int = 0,
    @ColumnInfo(name = "controller_support")
    val controllerSupport: Int = 0,
    @ColumnInfo(name = "demo_of_app_id")
    val demoOfAppId: Int = 0,
    @ColumnInfo(name = "developer")
    val developer: String = "",
    @ColumnInfo(name = "publisher")
    val publisher: String = "",
    @ColumnInfo(name = "homepage_url")
    val homepageUrl: String = "",
    @ColumnInfo(name = "game_manual_url")
    val gameManualUrl: String = "",
    @ColumnInfo(name = "load_all_before_launch")
    val loadAllBeforeLaunch: Boolean = false,
    @ColumnInfo(name = "dlc_app_ids")
    val dlcAppIds: List<Int> = emptyList(),
    @ColumnInfo(name = "is_free_app")
    val isFreeApp: Boolean = false,
    @ColumnInfo(name = "dlc_for_app_id")
    val dlcForAppId: Int = 0,
    @ColumnInfo(name = "must_own_app_to_purchase")
    val mustOwnAppToPurchase: Boolean = false,
    @ColumnInfo(name = "dlc_available_on_store")
    val dlcAvailableOnStore: Boolean = false,
    @ColumnInfo(name = "optional_dlc")
    val optionalDlc: Boolean = false,
    @ColumnInfo(name = "game_dir")
    val gameDir: String = "",
    @ColumnInfo(name = "install_script")
    val installScript: String = "",
    @ColumnInfo(name = "no_servers")
    val noServers: Boolean = false,
    @ColumnInfo(name = "order")
    val order: Int = 0,
    @ColumnInfo(name = "primary_cache")
    val primaryCache: Boolean = false,
    @ColumnInfo(name = "valid_os_list")
    val validOsList: Int = 0,
    @ColumnInfo(name = "third_party_cd_key")
    val thirdPartyCdKey: Boolean = false,
    @ColumnInfo(name = "visible_only_when_installed")
    val visibleOnlyWhenInstalled: Boolean = false,
    @ColumnInfo(name = "visible_only_when_subscribed")
    val visibleOnlyWhenSubscribed: Boolean = false,
    @ColumnInfo(name = "launch_eula_url")
    val launchEulaUrl: String = "",
    @ColumnInfo(name = "require_default_install_folder")
    val requireDefaultInstallFolder: Boolean = false,
    @ColumnInfo(name = "content_type")
    val contentType: Int = 0,
    @ColumnInfo(name = "install_dir")
    val installDir: String = "",
    @ColumnInfo(name = "use_launch_cmd_line")
    val useLaunchCmdLine: Boolean = false,
    @ColumnInfo(name = "launch_without_workshop_updates")
    val launchWithoutWorkshopUpdates: Boolean = false,
    @ColumnInfo(name = "use_mms")
    val useMms: Boolean = false,
    @ColumnInfo(name = "install_script_signature")
    val installScriptSignature: String = "",
    @ColumnInfo(name = "install_script_override")
    val installScriptOverride: Boolean = false,
    @ColumnInfo(name = "config")
    val config: String = "",
    @ColumnInfo(name = "ufs")
    val ufs: String = "",
    @ColumnInfo(name = "workshop_mods", defaultValue = "0")
    val workshopMods: Boolean = false,
    @ColumnInfo(name = "enabled_workshop_item_ids", defaultValue = "")
    val enabledWorkshopItemIds: String = "",
    @ColumnInfo(name = "workshop_download_pending", defaultValue = "0")
    val workshopDownloadPending: Boolean = false,
    @ColumnInfo(name = "is_vr_only", defaultValue = "0")
    val isVrOnly: Boolean = false,
    @ColumnInfo(name = "is_vr_supported", defaultValue = "0")
    val isVrSupported: Boolean = false,
    @ColumnInfo(name = "eulas", defaultValue = "[]")
    val eulas: String = "[]",
)
