package app.jalmetra

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import app.jalmetra.data.GameSource
import app.jalmetra.ui.enums.PaneType
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * The app's settings, kept in one preferences DataStore in the app's files. [init] opens it
 * from the application context at start. The properties read and write the store directly
 * (a write has landed when the setter returns); code that changes several keys at once edits
 * [dataStore] itself. Secrets are stored only as [Crypto] output.
 */
object PrefManager {
    private const val STORE_NAME = "settings"

    val ACCEPTED_STEAM_EULAS = stringPreferencesKey("accepted_steam_eulas")
    val JALMETRA_ACCESS_TOKEN_ENC = byteArrayPreferencesKey("jalmetra_access_token_enc")
    val JALMETRA_REFRESH_TOKEN_ENC = byteArrayPreferencesKey("jalmetra_refresh_token_enc")
    val PENDING_CHECKOUTS_ENC = byteArrayPreferencesKey("pending_checkouts_enc")
    val PREFERRED_FAMILY_LENDERS_JSON = stringPreferencesKey("preferred_family_lenders_json")

    private val FEX_CODE_MAP_UPLOAD_ENABLED = booleanPreferencesKey("fex_code_map_upload_enabled")
    private val FEX_CODE_CACHE_USE_ENABLED = booleanPreferencesKey("fex_code_cache_use_enabled")
    private val FEX_CODE_MAP_INDIRECT_ACCEPTED = booleanPreferencesKey("fex_code_map_indirect_accepted")
    private val FEX_CODE_MAP_EXTENSIONS = intPreferencesKey("fex_code_map_extensions")
    private val FEX_CODE_MAP_CAPTURE_OPTIONS = stringPreferencesKey("fex_code_map_capture_options")
    private val USAGE_ANALYTICS_ENABLED = booleanPreferencesKey("usage_analytics_enabled")
    private val OPTIMIZE_LAST_PLAN = stringPreferencesKey("optimize_last_plan")
    private val OPTIMIZE_LAST_ENTITLEMENT_JSON = stringPreferencesKey("optimize_last_entitlement_json")
    private val OPTIMIZE_LAST_ENTITLEMENT_AT = longPreferencesKey("optimize_last_entitlement_at")
    private val OPTIMIZE_LAST_RULES_VERSION = stringPreferencesKey("optimize_last_rules_version")
    private val OPTIMIZE_ACCOUNT_CHANGED_AT = longPreferencesKey("optimize_account_changed_at")
    private val OPTIMIZE_DEVICE_ID = stringPreferencesKey("optimize_device_id")
    private val LAUNCHER_ORIENTATION = intPreferencesKey("launcher_orientation")
    private val HLTB_CACHE = stringPreferencesKey("hltb_cache")
    private val DEVICE_GAME_STATS_CACHE = stringPreferencesKey("device_game_stats_cache")
    private val CUSTOM_GAMES = stringPreferencesKey("custom_games")
    private val DISCORD_RELAY_TOKEN = stringPreferencesKey("discord_relay_token")
    private val DISCORD_MERGE_PENDING = booleanPreferencesKey("discord_merge_pending")
    private val THEMED_LIBRARY_LAYOUT = stringPreferencesKey("themed_library_layout")
    private val SAVE_BACKUPS_TO_KEEP = intPreferencesKey("save_backups_to_keep")
    private val STEAM_USER_STEAM_ID_64 = longPreferencesKey("steam_user_steam_id_64")
    private val STEAM_USERNAME = stringPreferencesKey("steam_username")
    private val STEAM_REFRESH_TOKEN_ENC = byteArrayPreferencesKey("steam_refresh_token_enc")
    private val UBISOFT_CLOUD_SAVE_UPLOADS = booleanPreferencesKey("ubisoft_cloud_save_uploads")
    private val UBISOFT_SAVE_BACKUP_ENABLED = booleanPreferencesKey("ubisoft_save_backup_enabled")
    private val HIDE_STATUS_BAR_WHEN_NOT_IN_GAME = booleanPreferencesKey("hide_status_bar_when_not_in_game")
    private val TIPPED = booleanPreferencesKey("tipped")

    /** Throws until [init] has run, so early readers fall back to their own defaults. */
    lateinit var dataStore: DataStore<Preferences>
        private set

    private var scope: CoroutineScope? = null

    private val signedIn: MutableState<Boolean> = mutableStateOf(false)
    private val relayTokenPresent: MutableState<Boolean> = mutableStateOf(false)

    /** Whether an account session is stored (a refresh token is kept). */
    val jalmeTraSignedIn: State<Boolean> = signedIn

    /** Whether a Discord relay token is stored. */
    val discordRelayTokenPresent: State<Boolean> = relayTokenPresent

    /**
     * Opens the store in [context]'s application files. Called again (a new process in tests),
     * it first closes the store it opened before, since one file may have only one open store.
     */
    @Synchronized
    fun init(context: Context) {
        val appContext = context.applicationContext
        Crypto.init(appContext)
        scope?.let { old -> runBlocking { old.coroutineContext.job.cancelAndJoin() } }
        val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope = storeScope
        dataStore = PreferenceDataStoreFactory.create(scope = storeScope) {
            appContext.preferencesDataStoreFile(STORE_NAME)
        }
        // The two states follow the store, whichever code changes the keys behind them.
        val first = current()
        signedIn.value = first[JALMETRA_REFRESH_TOKEN_ENC] != null
        relayTokenPresent.value = !first[DISCORD_RELAY_TOKEN].isNullOrEmpty()
        storeScope.launch {
            dataStore.data.collect { prefs ->
                signedIn.value = prefs[JALMETRA_REFRESH_TOKEN_ENC] != null
                relayTokenPresent.value = !prefs[DISCORD_RELAY_TOKEN].isNullOrEmpty()
            }
        }
    }

    // DataStore keeps the last read in memory, so a read after the first one does not touch the file.
    private fun current(): Preferences = runBlocking { dataStore.data.first() }

    private fun <T> get(key: Preferences.Key<T>, default: T): T = current()[key] ?: default

    private fun <T> set(key: Preferences.Key<T>, value: T) {
        runBlocking { setPref(key, value) }
    }

    var fexCodeMapUploadEnabled: Boolean
        get() = get(FEX_CODE_MAP_UPLOAD_ENABLED, true)
        set(value) = set(FEX_CODE_MAP_UPLOAD_ENABLED, value)

    var fexCodeCacheUseEnabled: Boolean
        get() = get(FEX_CODE_CACHE_USE_ENABLED, true)
        set(value) = set(FEX_CODE_CACHE_USE_ENABLED, value)

    /** Set once the code-map server has accepted indirect-branch records. */
    var fexCodeMapIndirectAccepted: Boolean
        get() = get(FEX_CODE_MAP_INDIRECT_ACCEPTED, false)
        set(value) = set(FEX_CODE_MAP_INDIRECT_ACCEPTED, value)

    /** Bit mask of the code-map extension kinds the server accepted; 0 sends none. */
    var fexCodeMapExtensions: Int
        get() = get(FEX_CODE_MAP_EXTENSIONS, 0)
        set(value) = set(FEX_CODE_MAP_EXTENSIONS, value)

    /** FEX capture options handed out by the server, as a JSON object; "" for none. */
    var fexCodeMapCaptureOptions: String
        get() = get(FEX_CODE_MAP_CAPTURE_OPTIONS, "")
        set(value) = set(FEX_CODE_MAP_CAPTURE_OPTIONS, value)

    /** The container settings that a game without a container of its own runs with. */
    var dxWrapper: String
        get() = get(stringPreferencesKey("dx_wrapper"), "dxvk")
        set(value) = set(stringPreferencesKey("dx_wrapper"), value)

    // DXVK at the version that ShaderCacheKey takes by default: a DXVK config that names no
    // version has no shared shader caches to ask for.
    var dxWrapperConfig: String
        get() = get(stringPreferencesKey("dx_wrapper_config"), "version=2.6.1-gplasync")
        set(value) = set(stringPreferencesKey("dx_wrapper_config"), value)

    var graphicsDriver: String
        get() = get(stringPreferencesKey("graphics_driver"), "")
        set(value) = set(stringPreferencesKey("graphics_driver"), value)

    var usageAnalyticsEnabled: Boolean
        get() = get(USAGE_ANALYTICS_ENABLED, true)
        set(value) = set(USAGE_ANALYTICS_ENABLED, value)

    var optimizeLastPlan: String
        get() = get(OPTIMIZE_LAST_PLAN, "")
        set(value) = set(OPTIMIZE_LAST_PLAN, value)

    var optimizeLastEntitlementJson: String
        get() = get(OPTIMIZE_LAST_ENTITLEMENT_JSON, "")
        set(value) = set(OPTIMIZE_LAST_ENTITLEMENT_JSON, value)

    var optimizeLastEntitlementAt: Long
        get() = get(OPTIMIZE_LAST_ENTITLEMENT_AT, 0L)
        set(value) = set(OPTIMIZE_LAST_ENTITLEMENT_AT, value)

    var optimizeLastRulesVersion: String
        get() = get(OPTIMIZE_LAST_RULES_VERSION, "")
        set(value) = set(OPTIMIZE_LAST_RULES_VERSION, value)

    var optimizeAccountChangedAt: Long
        get() = get(OPTIMIZE_ACCOUNT_CHANGED_AT, 0L)
        set(value) = set(OPTIMIZE_ACCOUNT_CHANGED_AT, value)

    /** A random id for this install, made and stored on first read. */
    val optimizeDeviceId: String
        @Synchronized get() = get(OPTIMIZE_DEVICE_ID, "").ifEmpty {
            UUID.randomUUID().toString().also { set(OPTIMIZE_DEVICE_ID, it) }
        }

    /** The launcher's orientation lock, an ActivityInfo.SCREEN_ORIENTATION_* value. */
    var launcherOrientation: Int
        get() = get(LAUNCHER_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        set(value) = set(LAUNCHER_ORIENTATION, value)

    var hltbCache: String
        get() = get(HLTB_CACHE, "{}")
        set(value) = set(HLTB_CACHE, value)

    var deviceGameStatsCache: String
        get() = get(DEVICE_GAME_STATS_CACHE, "{}")
        set(value) = set(DEVICE_GAME_STATS_CACHE, value)

    /** The games the user added from their own folders, as JSON; "[]" when none. */
    var customGames: String
        get() = get(CUSTOM_GAMES, "[]")
        set(value) = set(CUSTOM_GAMES, value)

    /** The token that lets debug reports go through the Discord relay; "" when not linked. */
    var discordRelayToken: String
        get() = get(DISCORD_RELAY_TOKEN, "")
        set(value) = set(DISCORD_RELAY_TOKEN, value)

    var discordMergePending: Boolean
        get() = get(DISCORD_MERGE_PENDING, false)
        set(value) = set(DISCORD_MERGE_PENDING, value)

    /** The library layout a theme chose; [PaneType.UNDECIDED] when none. */
    var themedLibraryLayout: PaneType
        get() = get(THEMED_LIBRARY_LAYOUT, "").let { name ->
            PaneType.entries.firstOrNull { it.name == name } ?: PaneType.UNDECIDED
        }
        set(value) = set(THEMED_LIBRARY_LAYOUT, value.name)

    fun clearThemedLibraryLayout() {
        runBlocking { removePref(THEMED_LIBRARY_LAYOUT) }
    }

    /** How many save backups to keep before a cloud sync. */
    var saveBackupsToKeep: Int
        get() = get(SAVE_BACKUPS_TO_KEEP, 3)
        set(value) = set(SAVE_BACKUPS_TO_KEEP, value)

    /** The signed-in Steam account's 64-bit id; 0 when none. */
    var steamUserSteamId64: Long
        get() = get(STEAM_USER_STEAM_ID_64, 0L)
        set(value) = set(STEAM_USER_STEAM_ID_64, value)

    /** The signed-in Steam account's name; "" when none. */
    var steamUsername: String
        get() = get(STEAM_USERNAME, "")
        set(value) = set(STEAM_USERNAME, value)

    /** The Steam session's refresh token; null when none is kept or it no longer decrypts. Null forgets it. */
    var steamRefreshToken: String?
        get() = decryptedToken(STEAM_REFRESH_TOKEN_ENC)
        set(value) {
            if (value == null) runBlocking { removePref(STEAM_REFRESH_TOKEN_ENC) }
            else set(STEAM_REFRESH_TOKEN_ENC, Crypto.encrypt(value.toByteArray(Charsets.UTF_8)))
        }

    var ubisoftCloudSaveUploads: Boolean
        get() = get(UBISOFT_CLOUD_SAVE_UPLOADS, true)
        set(value) = set(UBISOFT_CLOUD_SAVE_UPLOADS, value)

    var ubisoftSaveBackupEnabled: Boolean
        get() = get(UBISOFT_SAVE_BACKUP_ENABLED, true)
        set(value) = set(UBISOFT_SAVE_BACKUP_ENABLED, value)

    var hideStatusBarWhenNotInGame: Boolean
        get() = get(HIDE_STATUS_BAR_WHEN_NOT_IN_GAME, false)
        set(value) = set(HIDE_STATUS_BAR_WHEN_NOT_IN_GAME, value)

    /** The folder that a store's games are synced to for an outside frontend; "" when not set. */
    fun getFrontendSyncDir(source: GameSource): String =
        get(stringPreferencesKey("frontend_sync_dir_${source.name.lowercase()}"), "")

    /** Stores the folder that a store's games are synced to; "" clears it. */
    fun setFrontendSyncDir(source: GameSource, dir: String) =
        set(stringPreferencesKey("frontend_sync_dir_${source.name.lowercase()}"), dir)

    /** Whether the user has already supported the app with a tip. */
    var tipped: Boolean
        get() = get(TIPPED, false)
        set(value) = set(TIPPED, value)

    /** The waiting checkout sign-ins as JSON; "" when none or when they no longer decrypt. */
    val pendingCheckouts: String
        get() {
            val sealed = current()[PENDING_CHECKOUTS_ENC] ?: return ""
            return try {
                String(Crypto.decrypt(sealed), Charsets.UTF_8)
            } catch (e: Exception) {
                Timber.tag("PrefManager").w(e, "Could not decrypt the pending checkouts")
                ""
            }
        }

    /** Stores [value] encrypted; "" removes it. */
    suspend fun savePendingCheckouts(value: String) {
        dataStore.edit { prefs -> savePendingCheckoutsEdit(prefs, value) }
    }

    /** The account's access token; null when none is stored or it no longer decrypts. */
    val jalmeTraAccessToken: String?
        get() = decryptedToken(JALMETRA_ACCESS_TOKEN_ENC)

    /** The account's refresh token; null when none is stored or it no longer decrypts. */
    val jalmeTraRefreshToken: String?
        get() = decryptedToken(JALMETRA_REFRESH_TOKEN_ENC)

    private fun decryptedToken(key: Preferences.Key<ByteArray>): String? {
        val sealed = current()[key] ?: return null
        return try {
            String(Crypto.decrypt(sealed), Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.tag("PrefManager").w(e, "Could not decrypt a stored account token")
            null
        }
    }

    /** Stores both tokens encrypted; a null [access] drops the stored one. */
    suspend fun saveJalmeTraTokens(access: String?, refresh: String) {
        dataStore.edit { prefs ->
            saveJalmeTraTokensEdit(
                prefs,
                access?.let { Crypto.encrypt(it.toByteArray(Charsets.UTF_8)) },
                Crypto.encrypt(refresh.toByteArray(Charsets.UTF_8)),
            )
        }
    }

    /** Forgets the account session (both tokens). */
    suspend fun clearJalmeTraTokens() {
        dataStore.edit { prefs ->
            prefs.remove(JALMETRA_ACCESS_TOKEN_ENC)
            prefs.remove(JALMETRA_REFRESH_TOKEN_ENC)
        }
    }

    /** Reads the `{"appId": lenderSteamId}` JSON; anything unreadable gives an empty map. */
    fun decodePreferredFamilyLenders(json: String): Map<Int, Long> = try {
        Json.decodeFromString<Map<String, Long>>(json)
            .mapNotNull { (appId, lender) -> appId.toIntOrNull()?.let { it to lender } }
            .toMap()
    } catch (e: Exception) {
        emptyMap()
    }
}
