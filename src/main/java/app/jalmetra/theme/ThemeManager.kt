/*
 * Keeps the user's installed CSS themes on disk and publishes what the enabled ones add up to.
 * Public calls run through op, which switches to the IO dispatcher, loads state lazily under
 * mutex, and then runs a block that typically changes the in-memory entries, writes state.json
 * with saveLocked and re-translates with recomputeLocked. recomputeLocked pushes the theme list,
 * the share info and the stacked active spec into the StateFlows. init must come first: it sets
 * appContext, which every path under root needs. A cached active spec keyed to the APK lets
 * startup publish before any theme is translated, and a community class map is fetched and cached
 * when a theme names classes the current map lacks.
 */
package app.jalmetra.theme

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.jalmetra.PrefManager
import app.jalmetra.ui.enums.PaneType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * Owns the installed CSS themes: one folder per theme under `filesDir/themes`,
 * their saved options in `state.json`, and the active spec stacked from the
 * enabled themes. Disk work runs on Dispatchers.IO under [mutex].
 */
object ThemeManager {
    /**
     * SupervisorJob keeps a failing background child, such as a font sync, from cancelling the
     * scope and with it every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards entries, manifests, classMap and the loaded/listed flags; functions named ...Locked
     * expect the caller to hold it. kotlinx Mutex is not reentrant, so code already inside
     * withLock must not call anything that locks it again (fetchClassMapIfNeeded, op, edit).
     */
    internal val mutex = Mutex()
    internal val remoteMutex = Mutex()
    /**
     * Warnings from remote font work are forwarded to Timber with their exception.
     */
    internal val remoteFonts = RemoteFonts(RemoteFontFetcher) { msg, e -> Timber.w(e, msg) }
    /**
     * Set by init; reading root or any theme path before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var appContext: Context
    /**
     * A no-op until init supplies the real callback; publishLocked calls it before a changed spec
     * that carries a font file is published.
     */
    private var prepare: (ThemeSpec) -> Unit = {}

    /**
     * Replaced as a whole by recomputeLocked when it lists the panel, and patched field by field
     * by relistLocked.
     */
    internal val _themes = MutableStateFlow<List<InstalledTheme>>(emptyList())
    val themes: StateFlow<List<InstalledTheme>> = _themes.asStateFlow()

    /** True once [recomputeLocked] has listed the themes; while it is false,
     *  an empty [themes] means "not known yet". */
    internal val _themesListed = MutableStateFlow(false)
    val themesListed: StateFlow<Boolean> = _themesListed.asStateFlow()

    /** The enabled themes stacked into one spec. */
    private val _activeSpec = MutableStateFlow(ThemeSpec.EMPTY)
    val activeSpec: StateFlow<ThemeSpec> = _activeSpec.asStateFlow()

    /** Number of enabled themes. */
    private val _enabledCount = MutableStateFlow(0)
    private val enabledCount: StateFlow<Int> = _enabledCount.asStateFlow()

    /** Whether a game is in front; the class map fetch waits until it is not. */
    internal val gameRunning = MutableStateFlow(false)

    /** Display name used when sharing to the community, kept in state.json. */
    internal val _shareDisplayName = MutableStateFlow("")
    /**
     * Filled from state.json by loadLocked and written back into it by saveLocked.
     */
    val shareDisplayName: StateFlow<String> = _shareDisplayName.asStateFlow()

    /** What sharing one theme needs: its spec, the spec as shared, and what blocks sharing. */
    internal class ShareInfo(val spec: ThemeSpec, val shared: ThemeSpec, val blocker: ShareBlocker?)

    /** Share data per theme id, refreshed with each listing. */
    @Volatile internal var shareInfo: Map<String, ShareInfo> = emptyMap()

    /** Call when a game starts or stops. */
    fun setGameRunning(running: Boolean) {
        // fetchMissingClassMap suspends on this flow until it reads false, so setting false
        // releases a waiting fetch.
        gameRunning.value = running
    }

    /**
     * Recomputed on each access from appContext, so it needs init to have run.
     */
    internal val root: File get() = File(appContext.filesDir, "themes")
    internal fun themeDir(id: String) = File(root, id)
    /**
     * Hidden folders (.state, .remote, .tmp, .fonts) sit beside the theme folders; loadLocked
     * skips every name starting with a dot, so none of them is ever listed as a theme.
     */
    internal fun stateDir(id: String) = File(File(root, ".state"), id)
    internal fun remoteDir(id: String) = File(File(root, ".remote"), id)

    /** Class map caches of earlier formats, deleted on load. */
    private val OLD_CLASS_MAP_FILES = listOf(".classmap.json", ".classmap2.json", ".classmap3.json")

    /** The class map in memory, read lazily from `.classmap4.json`. */
    internal var classMap: SteamClassMap? = null

    /**
     * Set only after a fetched map has been cached; from then on fetchClassMapIfNeeded returns
     * null at once, so a process fetches at most one map successfully.
     */
    @Volatile private var classMapFetched = false

    /**
     * Set before the network call, so even a failed attempt stops later recovery fetches and
     * fetchMissingClassMap for the rest of the process.
     */
    @Volatile private var classMapTried = false

    /**
     * Reads state.json directly, without loading manifests, so startup can decide cheaply whether
     * any translation is needed. With skipCustom, custom themes (id builtin-custom or "custom":
     * true) do not count: for {"themes":{"builtin-custom":{"enabled":true}}} it returns true, but
     * false with skipCustom.
     */
    private fun anyThemeEnabled(skipCustom: Boolean = false): Boolean =
        try {
            val file = File(root, "state.json")
            // No state file means nothing has been enabled yet.
            if (!file.isFile) {
                false
            } else {
                // This local root is the parsed JSON object and hides the themes-folder property
                // within this branch.
                val root = Json.parseToJsonElement(file.readText()) as? JsonObject
                val themes = root?.get("themes") as? JsonObject
                themes?.any { (id, element) ->
                    val theme = element as? JsonObject
                    // The same custom rule loadLocked uses when it builds entries.
                    val custom = id == "builtin-custom" ||
                        (theme?.get("custom") as? JsonPrimitive)?.booleanOrNull == true
                    (!skipCustom || !custom) &&
                        (theme?.get("enabled") as? JsonPrimitive)?.booleanOrNull == true
                } ?: false
            }
        } catch (e: Exception) {
            // Returning true sends startLocked down the full load path rather than deleting the
            // active cache and the themed layout.
            Timber.w(e, "ThemeManager: state unreadable")
            // An unreadable state counts as enabled.
            true
        }

    /**
     * Fetch the community class map when the theme in [dir] names classes
     * the current map does not know, and cache it beside the theme folders.
     * With [recovery], nothing is fetched once a fetch was tried or a cache exists.
     */
    internal suspend fun fetchClassMapIfNeeded(
        dir: File,
        manifest: DeckyThemeManifest,
        recovery: Boolean,
    ): SteamClassMap? {
        // Once a map has been fetched, later themes are translated with it and no new fetch is
        // made.
        if (classMapFetched) return null
        val cacheFile = File(root, ".classmap4.json")
        // Background recovery only fills a missing cache and gives up after one attempt; installs
        // pass recovery = false and may fetch again even when a cache exists.
        if (recovery && (classMapTried || cacheFile.isFile)) return null
        // Held just long enough to read or load the current map; it is released before parsing and
        // network work, and callers must not already hold it.
        val unknown = mutex.withLock { classMapLocked() }
        // Both every CSS file found in the folder and the sheets ThemeLoader assembles from the
        // manifest with default values are checked; any read or parse failure logs and skips the
        // fetch.
        val sheets = try {
            cssFilesOf(dir) + ThemeLoader.sheets(
                ThemeUnit(dir, manifest, ThemeValues()),
                ThemeAssets(root),
            ).map { it.sheet }
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: CSS of ${dir.name} unreadable")
            return null
        }
        // No sheets, or only native ones, means there is nothing to translate through a class map.
        if (sheets.isEmpty() || sheets.all(CommunityThemePackage::isNative)) return null
        // A fetch is made only when some class named in the sheets is missing from the current
        // map.
        if (!ThemeTranslator.namesUnknownClasses(sheets, unknown)) return null
        // Marked before the request, so a failed or empty answer still counts as the one attempt
        // for recovery callers.
        classMapTried = true
        return try {
            val map = ThemeStoreClient.fetchClassMap()
            // An empty map writes no cache and returns null, while classMapTried stays set.
            if (map.names.isEmpty()) return null
            root.mkdirs()
            // Written to a temp file first and renamed, so a kill mid-write leaves either the old
            // cache or the full new one; when the rename fails the file is written in place and
            // the temp removed.
            val tmpFile = File(root, ".classmap4.json.tmp")
            tmpFile.writeText(map.toJson())
            if (!tmpFile.renameTo(cacheFile)) {
                cacheFile.writeText(map.toJson())
                tmpFile.delete()
            }
            classMapFetched = true
            map
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: class map fetch failed")
            null
        }
    }

    /**
     * Fetch a missing class map for the enabled non-custom themes once no
     * game is running, then re-translate with it.
     */
    internal suspend fun fetchMissingClassMap() {
        try {
            // enabledCount is zero, or no themes folder exists: there is nothing a map could help
            // with.
            if (_enabledCount.value == 0 || !root.isDirectory) return
            val cacheFile = File(root, ".classmap4.json")
            // A cached map or an earlier attempt in this process ends the work; the recovery path
            // makes one try per process.
            if (cacheFile.isFile || classMapTried) return
            // enabledCount includes custom themes, which use the built-in manifest, so state.json
            // is checked again with them excluded.
            if (!anyThemeEnabled(skipCustom = true)) return
            // Returns at once when no game is running; otherwise waits until
            // setGameRunning(false).
            gameRunning.first { running -> !running }
            // A snapshot of enabled non-custom entries that have a manifest, taken under the lock
            // so the fetch loop below runs without it.
            val candidates =
                mutex.withLock {
                    if (!loaded) loadAllLocked()
                    entries.filter { it.enabled && !it.custom }.mapNotNull { entry ->
                        manifests[entry.id]?.let { entry.id to it }
                    }
                }
            var map: SteamClassMap? = null
            // Themes are tried in stacking order and the loop stops at the first map or the first
            // real attempt, so at most one request is made. With A naming only known classes and B
            // naming unknown ones, A returns null without setting classMapTried and B fetches.
            for ((id, manifest) in candidates) {
                map = fetchClassMapIfNeeded(themeDir(id), manifest, recovery = true)
                if (map != null || classMapTried) break
            }
            // No map means no attempt succeeded; nothing is re-translated.
            if (map == null) return
            // listPanel = listed refreshes the panel list only if it has been built before;
            // otherwise just the enabled themes are re-translated.
            mutex.withLock {
                classMap = map
                recomputeLocked(listPanel = listed)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: class map refresh failed")
        }
    }

    /**
     * Filled by communityTerms on its first success; later calls return it without a request.
     */
    @Volatile internal var communityTermsCache: CommunityTerms? = null

    internal val community: CommunityThemeClient get() = CommunityThemeClient.default

    /**
     * Install an extracted theme folder. [storeTag] names the target folder;
     * without it the id comes from the manifest name (made unique for
     * community installs). [storeTheme] and [shared] record where it came from.
     */
    internal suspend fun installFolder(
        tmp: File,
        requestedName: String?,
        enable: Boolean,
        storeTheme: StoreTheme?,
        storeTag: String? = null,
        shared: CommunityTheme? = null,
    ): InstalledTheme {
        // A CSS-only folder gets a manifest named after requestedName, or "Theme" when that is
        // null or blank.
        val manifest = ThemeLoader.loadManifest(tmp).let { parsed ->
            if (parsed.cssOnly) {
                DeckyThemeManifest.cssOnly(requestedName?.takeIf { it.isNotBlank() } ?: "Theme")
            } else {
                parsed
            }
        }
        // Runs before the lock is taken, because it locks mutex itself and may do network I/O; it
        // reads the extracted temp folder.
        val fetchedMap = fetchClassMapIfNeeded(tmp, manifest, recovery = false)
        val installed = mutex.withLock {
            // storeTag, the existing folder of an update or reinstall, wins. Community installs
            // get a unique id, so installing a second "Dark Mode" gives "Dark Mode (2)"; other
            // installs reuse themeId and replace a same-named folder.
            val id = storeTag
                ?: if (shared != null) freeId(themeId(manifest.name)) else themeId(manifest.name)
            val target = themeDir(id)
            // The old folder is removed first so files dropped from the new version do not linger.
            if (target.exists()) target.deleteRecursively()
            target.parentFile?.mkdirs()
            // Moving by rename is cheap; the copy covers a failed rename, and the caller's finally
            // deletes whatever is left of tmp.
            if (!tmp.renameTo(target)) {
                // Cross-filesystem fallback: copy instead.
                tmp.copyRecursively(target, overwrite = true)
            }
            // Cached sheets from the replaced folder must not be reused.
            ThemeLoader.clearCache()
            // Non-CSS-only manifests are read again from their final folder; a CSS-only one keeps
            // the manifest built above.
            manifests[id] = if (manifest.cssOnly) manifest
                else ThemeLoader.loadManifest(target)
            // A reinstall keeps the existing entry with its enabled flag, option values and
            // position; a new entry is appended disabled or enabled per enable.
            val entry = entries.find { it.id == id } ?: Entry(id, enable).also {
                entries.add(it)
            }
            entry.storeId = storeTheme?.id
            entry.storeVersion = storeTheme?.version
            // The version just installed is current, so any pending update notice is dropped.
            entry.updateAvailable = null
            if (shared != null) {
                entry.communityId = shared.id
                entry.communityVersion = shared.version
                entry.communityInstalled = true
                entry.communityMine = shared.mine
            } else {
                // A non-community install clears communityInstalled but leaves communityId and
                // communityVersion as they were.
                entry.communityInstalled = false
            }
            // Adopted before recomputeLocked so the new theme is translated with the fetched map.
            if (fetchedMap != null) classMap = fetchedMap
            saveLocked()
            recomputeLocked()
            // recomputeLocked lists the panel by default, so the new id is in _themes here.
            _themes.value.first { it.id == id }
        }
        // Called after the lock is released; it launches its own coroutine that takes mutex.
        syncRemoteFonts(installed.id)
        return installed
    }

    /**
     * List order is the stacking order used by recomputeLocked and saved as "order" in state.json;
     * read and changed only under mutex.
     */
    internal val entries = ArrayList<Entry>()
    /**
     * Keyed by community id and written by communityList outside mutex, hence a concurrent map;
     * read by sharedListing and checkForUpdates.
     */
    internal val communitySeen = ConcurrentHashMap<String, CommunityTheme>()
    /**
     * Keyed by entry id; an entry without a manifest is skipped by recomputeLocked and has no
     * components to edit.
     */
    internal val manifests = HashMap<String, DeckyThemeManifest>()

    /**
     * Parsed on first use; if parsing throws, loadAllLocked catches it and drops the custom
     * entries.
     */
    internal val builtInManifest: DeckyThemeManifest by lazy {
        DeckyThemeManifest.parse(BuiltInTheme.themeJson)
    }

    /** Keyed to the installed APK's modification time. */
    private val activeKey: String by lazy {
        "30:${File(appContext.applicationInfo.sourceDir).lastModified()}"
    }
    /**
     * Starts as an empty spec with zero themes, so a first recompute that produces exactly that
     * writes no cache; null forces the next saveActiveLocked to write.
     */
    private var savedActive: ActiveThemeCache.Saved? = ActiveThemeCache.Saved(ThemeSpec.EMPTY, 0)
    /**
     * op, syncRemoteFonts and fetchMissingClassMap load the state lazily while this is false.
     */
    @Volatile private var loaded = false

    /** Set once [recomputeLocked] has listed the themes. */
    @Volatile internal var listed = false

    /**
     * compareAndSet lets exactly one init call proceed, even when several threads call it.
     */
    internal val started = AtomicBoolean(false)
    internal val ready = CompletableDeferred<Unit>()

    fun init(context: Context, prepare: (ThemeSpec) -> Unit) {
        // Later calls return here, so a prepare passed after the first call is not used.
        if (!started.compareAndSet(false, true)) return
        // The application context is kept instead of the caller's, which may be an Activity with a
        // shorter life.
        appContext = context.applicationContext
        this.prepare = prepare
        scope.launch { themeManagerInit() }
    }

    /**
     * Fast start: when .active.json matches activeKey, the cached spec and count are published
     * without loading any theme; the full load waits for prepareLocked.
     */
    internal fun startLocked() {
        val cacheFile = File(root, ".active.json")
        // The cached Saved becomes savedActive, so a recompute that produces the same spec does
        // not rewrite the file.
        ActiveThemeCache.read(cacheFile, activeKey)?.let { saved ->
            savedActive = saved
            publishLocked(saved.spec)
            _enabledCount.value = saved.enabledCount
            return
        }

        // With no valid cache but some theme enabled, only the enabled themes are translated
        // (listPanel = false); savedActive = null makes sure a fresh cache is written.
        if (anyThemeEnabled()) {
            savedActive = null
            loadAllLocked()
            recomputeLocked(listPanel = false)
        } else {
            // Nothing is enabled: a stale cache file and a themed library layout pref would
            // otherwise survive.
            if (cacheFile.exists()) cacheFile.delete()
            if (PrefManager.themedLibraryLayout != PaneType.UNDECIDED)
                PrefManager.clearThemedLibraryLayout()
        }
    }

    /**
     * One per theme folder or custom theme. choices are keyed by patch name; colors, images and
     * fonts by component key, with images and fonts holding file names inside stateDir.
     * LinkedHashMaps keep insertion order when written to JSON.
     */
    internal class Entry(
        val id: String,
        var enabled: Boolean,
        val choices: MutableMap<String, String> = LinkedHashMap(),
        val colors: MutableMap<String, String> = LinkedHashMap(),
        val images: MutableMap<String, String> = LinkedHashMap(),
        val fonts: MutableMap<String, String> = LinkedHashMap(),
        var storeId: String? = null,
        var storeVersion: String? = null,
        var updateAvailable: String? = null,
        var communityId: String? = null,
        var communityVersion: Int? = null,
        var communityInstalled: Boolean = false,
        var communityMine: Boolean = false,
        /** A user-made theme on the built-in manifest. */
        val custom: Boolean = false,
        /** The user's own name for a [custom] theme (40 chars max). */
        var name: String? = null,
    )

    /**
     * Keeps only primitive values with content: {"a":"x","b":null,"c":{}} gives {a=x}; a missing
     * or non-object element gives an empty map.
     */
    private fun strMap(el: JsonElement?): MutableMap<String, String> =
        (el as? JsonObject)?.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
        }?.toMap(LinkedHashMap()) ?: LinkedHashMap()

    /**
     * Called by op before every block, so the first op after a cached start pays for the full load
     * and listing.
     */
    internal fun prepareLocked() {
        if (!loaded) loadAllLocked()
        if (!listed) recomputeLocked()
    }

    /** Load the themes from disk; custom themes use the built-in manifest. */
    private fun loadAllLocked() {
        // Custom entries get the built-in manifest; if it cannot be parsed they are removed from
        // memory, and from state.json at the next save.
        loadLocked()
        try {
            entries.forEach { if (it.custom) manifests[it.id] = builtInManifest }
        } catch (e: Exception) {
            Timber.e(e, "ThemeManager: custom themes unavailable")
            entries.removeAll { it.custom }
        }
        if (entries.size > 1) entries.sortWith(loadAllLockedComparator)
        loaded = true
    }

    /** Runs [block] on the IO dispatcher with the themes loaded, catching failures into the returned [Result]. */
    private suspend fun <T> op(name: String, block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // prepareLocked takes the lock and releases it before block runs, so block can lock
            // mutex again itself.
            runCatching {
                mutex.withLock { prepareLocked() }
                block()
            }.onFailure { Timber.w(it, "ThemeManager: $name failed") }
        }

    /**
     * Lookup, change, save and re-translate happen under one lock; mutate runs inside it and must
     * not lock. A missing theme or a throwing mutate is logged by op, and the Result is discarded.
     */
    private suspend fun edit(name: String, themeId: String, mutate: (Entry) -> Unit) {
        op(name) {
            mutex.withLock {
                val entry = requireNotNull(entries.find { it.id == themeId }) { "No theme $themeId" }
                mutate(entry)
                saveLocked()
                recomputeLocked()
            }
        }
    }

    /** Import a theme zip picked by the user. */
    suspend fun importZip(uri: Uri): Result<InstalledTheme> = op("importZip") {
        // A unique cache file per import; it is deleted in finally whether or not installing
        // succeeds.
        val tmp = File(appContext.cacheDir, "theme-import-${System.nanoTime()}.zip")
        try {
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                copyCapped(input, tmp, 50L * 1024 * 1024)
            } ?: throw IOException("Could not open the selected file")

            val name = queryName(uri)
            installZip(tmp, name, enable = false, storeTheme = null)
        } finally {
            tmp.delete()
        }
    }

    /** Import a whole theme folder picked via SAF into a fresh theme folder. */
    suspend fun importFolder(treeUri: Uri): Result<InstalledTheme> = op("importFolder") {
        // Reads the picked folder's document id from the tree URI; copyTree walks the tree from
        // there.
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        // The work folder lives under root/.tmp, which loadLocked also clears on load.
        val tmp = newWorkDir()
        try {
            // The one-element arrays are counters shared across the recursion, starting at zero
            // for files and bytes.
            copyTree(treeUri, docId, tmp, counter = IntArray(1), bytes = LongArray(1), depth = 0)
            val name = displayName(treeUri)
            // installFolder moves tmp into place by rename, so the finally usually finds little or
            // nothing left to delete.
            installFolder(tmp, name, enable = false, storeTheme = null)
        } finally {
            tmp.deleteRecursively()
        }
    }

    /**
     * enabled is saved and re-translated before fonts are synced.
     */
    suspend fun setEnabled(id: String, enabled: Boolean) {
        op("setEnabled") {
            mutex.withLock {
                // An unknown id throws here; op logs it and no change is saved.
                val entry = requireNotNull(entries.find { it.id == id }) { "No theme $id" }
                entry.enabled = enabled
                saveLocked()
                recomputeLocked()
            }
        }
        // Runs after op; if the entry is missing or no longer enabled, syncRemoteFonts finds
        // nothing to do.
        if (enabled) syncRemoteFonts(id)
    }

    /** Resolves an asset folder name to an installed theme's folder, by id or by theme name. */
    private fun assetFolder(source: String): File? =
        (entries.find { it.id == source } ?: findByName(source))?.let { themeDir(it.id) }

    /** The component of [theme] with [key] and [type]. */
    internal fun component(theme: String, key: String, type: String): DeckyThemeManifest.Component {
        // Searches the components of all patches; a missing manifest or no match with both key and
        // type throws through requireNotNull, which op logs.
        val manifest = manifests[theme]
        val patches = manifest?.patches
        return requireNotNull(patches?.flatMap { it.components }
            ?.find { it.key == key && it.type == type }) {
            "No $type $key in $theme"
        }
    }

    /** A non-custom theme by manifest name, display name or id. */
    internal fun findByName(name: String): Entry? = entries.firstOrNull { entry ->
        !entry.custom && manifests[entry.id]?.let { manifest ->
            manifest.name.equals(name, true) ||
            manifest.displayName?.equals(name, true) == true ||
            entry.id == name
        } == true
    }

    /** Refresh the listed themes' update and community state without re-translating. */
    internal fun relistLocked() {
        // Copies only the update and community fields into the listed themes; themes with no
        // matching entry stay as they are, and share info is not touched.
        _themes.value = _themes.value.map { theme ->
            val entry = entries.find { it.id == theme.id }
            if (entry != null) {
                theme.copy(
                    updateAvailable = entry.updateAvailable,
                    communityId = entry.communityId,
                    communityInstalled = entry.communityInstalled,
                )
            } else {
                theme
            }
        }
    }

    /**
     * The option must name an existing patch and value must be one of its optionNames; anything
     * else throws inside edit and is logged without saving.
     */
    suspend fun setChoice(id: String, option: String, value: String) {
        edit("setChoice", id) { entry ->
            val patch = manifests[id]?.patches?.find { it.name == option }
                ?: throw IllegalArgumentException("No option $option")
            require(value in patch.optionNames) { "No value $value for $option" }
            entry.choices[option] = value
        }
        // Remote fonts are synced for the theme after the choice is stored.
        syncRemoteFonts(id)
    }

    /** A community theme by id, from the themes seen so far or the user's own shares. */
    suspend fun sharedListing(id: String): CommunityTheme? {
        // Themes seen in any earlier listing are returned without a request.
        communitySeen[id]?.let { return it }
        // Falls back to the newest first page of the user's own shares; that needs sign-in, so a
        // signed-out user gets null.
        return communityList("", 1, CommunitySort.NEW, true).getOrNull()
            ?.themes?.firstOrNull { it.id == id }
    }

    fun managerClosed() {
        // Cached sheets are dropped so the next load reads the folders again.
        ThemeLoader.clearCache()
    }

    /** Add a new custom theme named [name]. */
    suspend fun createCustom(name: String): Result<InstalledTheme> = op("createCustom") {
        mutex.withLock {
            // Gives "builtin-custom" when free, else "builtin-custom (2)", "builtin-custom (3)"
            // and so on.
            val id = freeId("builtin-custom")
            // New custom themes start disabled; a blank name becomes null, and the listed name
            // then falls back to the manifest label.
            entries.add(Entry(id, false, custom = true, name = customName(name)))
            manifests[id] = builtInManifest
            saveLocked()
            recomputeLocked()
            // The caller opens the new theme, so it gets the listed theme rather than its id.
            _themes.value.first { it.id == id }
        }
    }

    suspend fun rename(id: String, name: String) {
        // customName folds whitespace and cuts at 40 characters: "  My   Dark\tTheme " becomes "My
        // Dark Theme". A blank name returns before any lock or save.
        val newName = customName(name) ?: return
        edit("rename", id) { entry ->
            if (!entry.custom) throw IllegalArgumentException("Theme $id cannot be renamed")
            entry.name = newName
        }
    }

    /** Whitespace folded, at most 40 characters; null when blank. */
    internal fun customName(name: String): String? =
        name.trim().replace(Regex("\\s+"), " ").take(40).trim().ifEmpty { null }

    /**
     * Removes the entry, its manifest and its theme, state and remote folders, then saves and
     * re-translates.
     */
    suspend fun delete(id: String) {
        op("delete") {
            mutex.withLock {
                val entry = requireNotNull(entries.find { it.id == id }) { "No theme $id" }
                // Removed from entries before saveLocked so state.json no longer lists the id.
                entries.remove(entry)
                manifests.remove(id)
                themeDir(id).deleteRecursively()
                stateDir(id).deleteRecursively()
                remoteDir(id).deleteRecursively()
                ThemeLoader.clearCache()
                saveLocked()
                recomputeLocked()
            }
        }
    }

    /** Move a theme one place up or down in the stacking order. */
    suspend fun move(id: String, up: Boolean) {
        // Swaps the theme with its neighbour; at either end of the list nothing is saved or
        // re-translated.
        op("move") {
            mutex.withLock {
                val index = entries.indexOfFirst { it.id == id }
                require(index >= 0) { "No theme $id" }
                // With [A, B, C], moving C up takes index 2 to target 1 and gives [A, C, B].
                val target = if (up) index - 1 else index + 1
                if (target in entries.indices) {
                    // removeAt then add at the neighbour's index swaps the two in either
                    // direction.
                    entries.add(target, entries.removeAt(index))
                    saveLocked()
                    recomputeLocked()
                }
            }
        }
    }

    /** Set one color (ARGB from the picker) on a component. */
    suspend fun setColor(id: String, componentKey: String, argb: Int) {
        // The component must be a color-picker of this theme; the picker's ARGB int is stored as a
        // hex string under the component key.
        edit("setColor", id) { entry ->
            val rgba = component(id, componentKey, "color-picker")
            // Stored by component key, so setting the same picker again replaces the earlier
            // color.
            entry.colors[rgba.key] = Rgba.fromArgb(argb).toHex()
        }
    }

    /**
     * Set an image from a picker URI; the file is copied into the theme's state folder. A null
     * [source] clears the image.
     */
    suspend fun setImage(id: String, componentKey: String, source: Uri?) {
        // The picked file is copied into stateDir and its file name stored under the component
        // key.
        op("setImage") {
            mutex.withLock {
                val entry = requireNotNull(entries.find { it.id == id }) { "No theme $id" }
                val component = component(id, componentKey, "image-picker")
                val dir = stateDir(id).also { it.mkdirs() }
                // The stored name is fixed per component, so a new pick replaces the earlier image
                // in place, whatever format the source was.
                val file = "${component.key}.png"
                // Clearing removes the stored name and deletes its file, then saves and
                // re-translates.
                if (source == null) {
                    entry.images.remove(component.key)?.let { File(dir, it).delete() }
                    saveLocked()
                    recomputeLocked()
                    return@withLock
                }
                // Copied to a temp file first, capped at 50 MB, so a failed copy does not replace
                // the current image.
                val tmp = File(dir, "$file.tmp")
                requireNotNull(appContext.contentResolver.openInputStream(source)) {
                    "Could not open the selected file"
                }.use { input -> copyCapped(input, tmp, 50L * 1024 * 1024) }
                // Rename when possible; otherwise copy over the target and remove the temp.
                if (!tmp.renameTo(File(dir, file))) {
                    tmp.copyTo(File(dir, file), overwrite = true)
                    tmp.delete()
                }
                entry.images[component.key] = file
                saveLocked()
                recomputeLocked()
            }
        }
    }

    /** Set a font file picked by the user on a font-picker component; a null [uri] clears it. */
    suspend fun setFont(id: String, componentKey: String, uri: Uri?): Result<Unit> = op("setFont") {
        // Same steps as setImage, with a font-picker component and a fixed "<key>.ttf" file, and
        // the Result is returned to the caller.
        mutex.withLock {
            val entry = requireNotNull(entries.find { it.id == id }) { "No theme $id" }
            val component = component(id, componentKey, "font-picker")
            // A fixed name per component means a new pick overwrites the earlier font file.
            val file = "${component.key}.ttf"
            val dir = stateDir(id).apply { mkdirs() }
            // Clearing deletes the stored font file and its entry.
            if (uri == null) {
                entry.fonts.remove(component.key)?.let { File(dir, it).delete() }
                saveLocked()
                recomputeLocked()
                return@withLock
            }
            val tmp = File(dir, "$file.tmp")
            requireNotNull(appContext.contentResolver.openInputStream(uri)) {
                "Could not open the selected file"
            }.use { source -> copyCapped(source, tmp, 50L * 1024 * 1024) }
            if (!tmp.renameTo(File(dir, file))) {
                tmp.copyTo(File(dir, file), overwrite = true)
                tmp.delete()
            }
            entry.fonts[component.key] = file
            saveLocked()
            recomputeLocked()
        }
    }

    /**
     * Clears every saved value and deletes the state folder with its images and fonts; enabled and
     * position are kept.
     */
    suspend fun resetOptions(id: String) =
        edit("resetOptions", id) { entry ->
            entry.choices.clear()
            entry.colors.clear()
            entry.images.clear()
            entry.fonts.clear()
            // The stored image and font files go with the folder, matching the cleared maps.
            stateDir(id).deleteRecursively()
        }

    /** Write a starter theme zip to a SAF-picked URI so users can use it as a base. */
    suspend fun exportStarterTheme(targetUri: Uri): Result<Unit> = op("exportStarterTheme") {
        // The zip holds theme.json, theme.css, reference/main0.css and a generated background; a
        // null stream becomes an IOException.
        appContext.contentResolver.openOutputStream(targetUri)?.use { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("theme.json"))
                zip.write(BuiltInTheme.themeJson.toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("theme.css"))
                zip.write(BuiltInTheme.themeCss.toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("reference/main0.css"))
                zip.write(BuiltInTheme.fallbackCss.toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry("backgrounds/home.png"))
                zip.write(starterImage())
                zip.closeEntry()
            }
        } ?: throw IOException("Could not open file for export")
    }

    /** Fetch one page of store themes. */
    suspend fun storeList(query: String, page: Int): Result<StoreList> = op("storeList") {
        // Goes through op, so the themes are loaded even though only the store is queried.
        ThemeStoreClient.list(query, page)
    }

    /** Download a store theme as a zip and install it as a new theme folder. */
    suspend fun installFromStore(theme: StoreTheme): Result<InstalledTheme> =
        op("installFromStore") { downloadAndInstall(theme, false) }

    /** Mark the installed store and community themes that have a newer version. */
    suspend fun checkForUpdates() {
        // Only the first store page for an empty query is checked; store themes not on that page
        // keep their earlier updateAvailable.
        op("checkForUpdates") {
            // Fetched before the lock so the network call does not hold mutex.
            val storeThemes = ThemeStoreClient.list("", 1).themes
            mutex.withLock {
                for (entry in entries) {
                    val storeId = entry.storeId
                    if (storeId != null) {
                        val remote = storeThemes.find { it.id == storeId }
                        if (remote != null) {
                            // Set to the store version when it differs from the installed one,
                            // else cleared.
                            entry.updateAvailable = remote.version.takeIf { it != entry.storeVersion }
                        }
                    }
                    // The community check runs after the store check and overwrites
                    // updateAvailable for themes seen in communitySeen. updateAvailable is not
                    // written by saveLocked, so it lasts only until restart.
                    val shared = entry.communityId?.let { communitySeen[it] }
                    if (shared != null) {
                        entry.updateAvailable = communityUpdate(shared.version, entry.communityVersion)
                    }
                }
                relistLocked()
            }
        }
    }

    /**
     * Delegates the version comparison to CommunityThemeClient.updateVersion.
     */
    internal fun communityUpdate(adopted: Int, current: Int?): String? =
        CommunityThemeClient.updateVersion(adopted, current)

    /** Replace a store theme's folder with the store's current version. */
    suspend fun updateFromStore(id: String): Result<InstalledTheme> = op("updateFromStore") {
        // The entry is read under the lock, then the network work below runs without it.
        val entry = mutex.withLock { requireNotNull(entries.find { it.id == id }) { "No theme $id" } }
        val storeId = requireNotNull(entry.storeId) { "No store theme $id" }
        // Looks up the theme on the first store page for an empty query; a theme not found there
        // fails the update.
        val theme = requireNotNull(ThemeStoreClient.list("", 1).themes.find { it.id == storeId }) {
            "Theme not found in the store"
        }
        // Installs into the same folder id and keeps its enabled state.
        downloadAndInstall(theme, entry.enabled, id)
    }

    /**
     * Read from the pref flow on each access.
     */
    val isSignedIn: Boolean get() = PrefManager.jalmeTraSignedIn.value

    /**
     * A CommunityException passes through unchanged; any other error is wrapped with fallback as
     * its code and the original message.
     */
    private fun communityFailure(e: Throwable?, fallback: String): CommunityException =
        e as? CommunityException ?: CommunityException(fallback, e?.message)

    /**
     * Like [op], but needs sign-in when [requiresLogin] and turns failures
     * into [CommunityException]s, [fallback] being the code for other errors.
     */
    private suspend fun <T> communityOp(
        name: String,
        fallback: String,
        requiresLogin: Boolean,
        block: suspend () -> T,
    ): Result<T> {
        // Signed-out users fail with "unauthorized" before any IO work.
        if (requiresLogin && !isSignedIn) {
            return Result.failure(CommunityException("unauthorized"))
        }
        // op logs the failure; the exception is then turned into a CommunityException.
        val result = op(name) { block() }
        val e = result.exceptionOrNull()
        return if (e != null) Result.failure(communityFailure(e, fallback)) else result
    }

    /** One sort page; [query] searches server-side. */
    suspend fun communityList(
        query: String,
        page: Int,
        sort: CommunitySort,
        mine: Boolean,
    ): Result<CommunityPage> = communityOp("communityList", "server", mine) {
        // Every listed theme is recorded by id for sharedListing and checkForUpdates.
        community.list(query, page, sort, mine = mine).also {
            communitySeen.putAll(it.themes.associateBy(CommunityTheme::id))
        }
    }

    /** Install a community theme, into its existing folder when it is already installed. */
    suspend fun installFromCommunity(theme: CommunityTheme): Result<InstalledTheme> =
        communityOp("installFromCommunity", "invalid_theme", false) {
            // A theme already installed from this community id is reinstalled into its own folder;
            // otherwise installFolder picks a free id.
            val existing = mutex.withLock {
                entries.firstOrNull { it.communityId == theme.id }?.id
            }
            // Community installs are enabled right away and record the shared theme on the entry.
            downloadCommunity(theme, existing)
        }

    internal suspend fun downloadCommunity(theme: CommunityTheme, storeTag: String?): InstalledTheme {
        // A unique cache zip, deleted in finally after installZip has extracted it.
        val tmp = File(appContext.cacheDir, "theme-community-${System.nanoTime()}.zip")
        try {
            community.download(theme.id, tmp)
            return installZip(tmp, theme.name, enable = true, storeTheme = null, storeTag = storeTag,
                              shared = theme)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Sign-in is not needed to read the terms.
     */
    suspend fun communityTerms(): Result<CommunityTerms> = communityOp("communityTerms", "server", false) {
        // Two calls racing before the first answer may both request the terms; the last one stored
        // wins.
        communityTermsCache ?: community.terms().also { communityTermsCache = it }
    }

    /** What keeps a theme from being shared; null when nothing does. */
    fun shareBlocker(id: String): ShareBlocker? =
        shareInfo[id]?.blocker ?: if (shareInfo.containsKey(id)) null else ShareBlocker.EMPTY

    /**
     * Needs sign-in; the theme's own folder and options stay installed.
     */
    suspend fun deleteCommunityTheme(id: String): Result<Unit> =
        communityOp("deleteCommunityTheme", "server", true) {
            // The entry is read under the lock and the server call below runs without it.
            val entry = mutex.withLock { requireNotNull(entries.find { it.id == id }) { "No theme $id" } }
            val shared = requireNotNull(entry.communityId) { "No shared theme $id" }
            // If the server delete throws, the local link fields below stay unchanged.
            community.delete(shared)
            // Only after the server delete succeeds are the community link fields cleared and
            // saved.
            mutex.withLock {
                entry.communityId = null
                entry.communityVersion = null
                entry.communityMine = false
                entry.communityInstalled = false
                saveLocked()
                recomputeLocked()
            }
        }

    /**
     * Needs sign-in; id here is the community theme id passed straight to the server.
     */
    suspend fun reportCommunityTheme(id: String, reason: String, detail: String?) =
        communityOp("reportCommunityTheme", "server", true) {
            community.report(id, reason, detail)
        }

    /** Download a store zip and install it, into [storeTag]'s folder when given. */
    internal suspend fun downloadAndInstall(
        theme: StoreTheme,
        enable: Boolean,
        storeTag: String? = null,
    ): InstalledTheme {
        // Store themes without a download blob cannot be installed.
        val uuid = theme.downloadBlobId ?: throw IOException("Theme ${theme.name} has no download")
        val tmp = File(appContext.cacheDir, "theme-store-${System.nanoTime()}.zip")
        try {
            ThemeStoreClient.downloadBlob(uuid, tmp)
            // Passing theme as storeTheme records its store id and version on the entry.
            return installZip(tmp, theme.name, enable, theme, storeTag)
        } finally {
            tmp.delete()
        }
    }

    /**
     * Extracts a downloaded or imported zip into a work folder and installs its theme root.
     */
    internal suspend fun installZip(
        tmp: File,
        requestedName: String?,
        enable: Boolean,
        storeTheme: StoreTheme?,
        storeTag: String? = null,
        shared: CommunityTheme? = null,
    ): InstalledTheme {
        // The work folder is deleted in finally even after installFolder has moved the theme root
        // out of it.
        val work = newWorkDir()
        try {
            ThemeZip.extract(tmp, work)
            // Finds the folder inside the extracted tree that holds the theme files.
            val themeDir = ThemeZip.findThemeRoot(work)
                ?: throw IOException("No theme.json or theme.css in the zip")
            return installFolder(themeDir, requestedName, enable, storeTheme, storeTag,
                                 shared)
        } finally {
            work.deleteRecursively()
        }
    }

    /** Fetch the enabled theme's missing remote fonts in the background. */
    private fun syncRemoteFonts(id: String) {
        // Runs in the background so callers return without waiting for downloads.
        scope.launch {
            // The state is loaded if needed, and the check is made under the lock because the
            // theme may have been disabled or deleted meanwhile.
            val synced = mutex.withLock {
                if (!loaded) loadAllLocked()
                entries.any { it.id == id && it.enabled && !it.custom }
            }
            // Custom, disabled or missing themes need no remote fonts.
            if (!synced) return@launch
            // After the font sync, a missing class map is looked for as well.
            SyncRemoteFontsAction(id).invoke()
            fetchMissingClassMap()
        }
    }

    /** Every CSS file in a theme folder, bounded in depth and count. */
    internal fun cssFilesOf(dir: File): List<CssSheet> =
        dir.walkTopDown().maxDepth(8).filter { it.isFile && it.extension.equals("css", true) }
            .take(200)
            .mapNotNull { ThemeLoader.parseFile(it) }.toList()

    /**
     * Compares ids case-insensitively and also checks the folder on disk: with "nord" installed,
     * "Nord" becomes "Nord (2)", then "Nord (3)" if that is taken too.
     */
    private fun freeId(name: String): String {
        var id = name
        var n = 2
        // Each round appends the next number to the original name, not to the last candidate.
        while (entries.any { it.id.equals(id, ignoreCase = true) } || themeDir(id).exists()) {
            id = "$name ($n)"
            n++
        }
        return id
    }

    /**
     * The theme's id, used as its folder name: characters other than letters,
     * digits and ` ._-()` become `_`, and names that would be hidden or
     * reserved get a `theme_` prefix.
     */
    private fun themeId(name: String): String {
        // Traced: "My/Theme*" becomes "My_Theme_"; a blank or all-whitespace name becomes "Theme";
        // the result is cut at 80 characters.
        val safe =
            name.trim()
                .map { if (it.isLetterOrDigit() || it in " ._-()") it else '_' }
                .joinToString("")
                .trim()
                .take(80)
                .ifEmpty { "Theme" }
        // ".hidden" becomes "theme_.hidden" and "builtin-custom x" becomes "theme_builtin-custom
        // x", so a store theme cannot take a dot folder, state.json or a custom theme's id.
        return if (safe.startsWith(".") ||
            safe.equals("state.json", ignoreCase = true) ||
            safe.startsWith("builtin-custom", ignoreCase = true)
        ) {
            "theme_$safe"
        } else {
            safe
        }
    }

    /**
     * Named by nanoTime under root/.tmp; loadLocked deletes .tmp on load, so folders left by a
     * crash are cleared at the next start.
     */
    internal fun newWorkDir(): File = File(File(root, ".tmp"), System.nanoTime().toString()).apply { mkdirs() }

    /**
     * Returns null when the provider has no row or the query throws.
     */
    internal fun queryName(uri: Uri): String? =
        try {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }

    /** The document's display name, else the last segment of its path. */
    internal fun displayName(uri: Uri): String? =
        try {
            // The display name is preferred; without one, the last path segment after any slash is
            // used.
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment?.substringAfterLast('/')
        } catch (e: Exception) {
            null
        }

    /** Copies a stream to a file, failing once more than [cap] bytes arrive. */
    internal fun copyCapped(input: InputStream, target: File, cap: Long) {
        var total = 0L
        target.outputStream().use { out ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // Bytes are counted before they are written, so the chunk that crosses the cap is
                // never written; the partial file is left for the caller to delete.
                total += n
                // With a 50 MB cap the message reads "File is larger than 50 MB".
                if (total > cap) {
                    throw IOException("File is larger than ${cap / (1024 * 1024)} MB")
                }
                out.write(buffer, 0, n)
            }
        }
    }

    /** A gradient placeholder image for the starter theme. */
    internal fun starterImage(): ByteArray {
        // A 96 by 160 image.
        val w = 96
        val h = 160
        val px = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // t grows along the diagonal, from 0 at the top-left to 254/256 at the bottom-right.
            val t = (x + y).toFloat() / (w + h)
            val r = (31 + 48 * t).toInt()
            val g = (42 + 153 * t * 0.6f).toInt()
            val b = (68 + 179 * t).toInt()
            // Over that range red goes from 31 to about 78, green from 42 to about 133 and blue
            // from 68 to about 245, with alpha always 0xFF.
            px[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        // Pixels are packed as ARGB to match Bitmap.Config.ARGB_8888.
        val bmp = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().use {
            // PNG is lossless, so the quality argument has no effect; the bitmap is recycled once
            // its bytes are written.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            bmp.recycle()
            it.toByteArray()
        }
    }

    /** Copies a SAF folder tree, capped in depth, file count and total size. */
    internal fun copyTree(treeUri: Uri, docId: String, dest: File, counter: IntArray, bytes: LongArray, depth: Int) {
        // Folders deeper than 16 levels are skipped silently rather than failing the import.
        if (depth > 16) return
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // All child rows are read and the cursor closed before recursing, so only one cursor is
        // open at a time.
        val entries = ArrayList<Triple<String, String, String?>>()
        appContext.contentResolver.query(children, proj, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // continue skips rows that lack an id or a display name.
                entries += Triple(c.getString(0) ?: continue, c.getString(1) ?: continue, c.getString(2))
            }
        }
        for ((id, rawName, mime) in entries) {
            // Names that safeEntryPath rejects, or that still contain a slash, are skipped so no
            // file lands outside dest.
            val name = ThemeZip.safeEntryPath(rawName)?.takeUnless { '/' in it } ?: continue
            // Folders and files both count toward the 2000 limit, shared across the whole
            // recursion.
            counter[0] += 1
            if (counter[0] > 2000) throw IOException("Folder has too many files")
            val child = File(dest, name)
            // Folders are created and descended into, one level deeper.
            if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                child.mkdirs()
                copyTree(treeUri, id, child, counter, bytes, depth + 1)
            } else {
                val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, id)
                // A file whose stream cannot be opened is skipped and no file is created for it.
                appContext.contentResolver.openInputStream(docUri)?.use { input ->
                    child.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            bytes[0] += n
                            // The 200 MB limit applies to the bytes of the whole tree, not each
                            // file.
                            if (bytes[0] > 200L * 1024 * 1024) throw IOException("Folder is too large")
                            out.write(buf, 0, n)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when the entry has no manifest; otherwise the theme folder, manifest and current option
     * values.
     */
    internal fun unitOf(entry: Entry): ThemeUnit? =
        manifests[entry.id]?.let { ThemeUnit(themeDir(entry.id), it, entry.valuesOf()) }

    /**
     * Theme assets resolve against root, the shared .fonts folder, other installed themes found by
     * id or name, and each theme's remote folder.
     */
    internal fun assets(): ThemeAssets =
        ThemeAssets(root, File(root, ".fonts"), { assetFolder(it) }, { remoteDir(it.name) })

    /**
     * Translate the themes (only the enabled ones unless [listPanel]) and
     * publish the stacked spec; custom themes are overlaid last. With
     * [listPanel] the theme list and share info are refreshed too.
     */
    internal fun recomputeLocked(listPanel: Boolean = true) {
        // Fonts no listed theme uses any more are pruned from here after a full listing.
        val fontsDir = File(root, ".fonts")
        val assets = assets()
        // Loaded or read from cache once for the whole pass.
        val map = classMapLocked()
        val listed = ArrayList<InstalledTheme>()
        val shared = HashMap<String, ShareInfo>()
        // Non-custom enabled themes overlay into this in entries order.
        var result = ThemeSpec.EMPTY
        val customOverrides = ArrayList<ThemeSpec>()
        // Default layouts of the enabled themes that are not community-native.
        val layouts = ArrayList<String>()
        var count = 0
        for (entry in entries) {
            // Without listPanel, disabled themes are skipped entirely, and the share info built
            // below is not published.
            if (!listPanel && !entry.enabled) continue
            val manifest = manifests[entry.id] ?: continue
            val unit = unitOf(entry) ?: continue
            // Dependencies are resolved by name through findByName; names with no match come back
            // as missingDependencies.
            val (dependencyUnits, missingDependencies) =
                ThemeLoader.withDependencies(unit) { name -> findByName(name)?.let { unitOf(it) } }
            var nativeSheets = false
            // A theme that fails to translate contributes an empty spec with zero rules, so the
            // others still apply.
            val bundle: TranslationResult = try {
                val sheets = dependencyUnits.flatMap { ThemeLoader.sheets(it, assets) }
                // all on an empty list is true, so a theme with no sheets counts as native.
                nativeSheets = sheets.all { CommunityThemePackage.isNative(it.sheet) }
                ThemeTranslator.translate(sheets, map)
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: translating ${entry.id} failed")
                TranslationResult(ThemeSpec.EMPTY, 0, 0)
            }
            // Non-native specs are limited to the theme's own files before share blockers are
            // checked.
            val resolved = if (nativeSheets) bundle.spec
                else CommunityThemePackage.ownFilesOnly(bundle.spec, stateDir(entry.id))
            shared[entry.id] =
                ShareInfo(bundle.spec, resolved, CommunityThemePackage.blocker(resolved))
            if (entry.enabled) {
                // Custom themes are held back and overlaid after every other theme, whatever their
                // position in entries.
                if (entry.custom) customOverrides.add(bundle.spec) else result = result.overlay(bundle.spec)
                // The count includes custom themes.
                count++
                if (!nativeSheets) {
                    bundle.defaultLayout?.let { layouts += it }
                }
            }
            // The listed theme carries its options, applied fields, rule counts and community
            // state for the panel.
            if (listPanel) {
                listed +=
                    InstalledTheme(
                        id = entry.id,
                        name = entry.name ?: manifest.label,
                        author = manifest.author?.takeIf { it.isNotBlank() },
                        version = manifest.version,
                        description = manifest.takeIf { !entry.custom }?.description,
                        enabled = entry.enabled,
                        options = optionsOf(manifest, unit.values, unit.folder, assets, builtIn = entry.custom),
                        appliedFields = bundle.spec.setFields().map { ThemeField<Any?>(it) },
                        totalRules = bundle.totalRules,
                        appliedRules = bundle.appliedRules,
                        missingDependencies = missingDependencies,
                        custom = entry.custom,
                        native = nativeSheets,
                        updateAvailable = entry.updateAvailable,
                        communityId = entry.communityId,
                        communityInstalled = entry.communityInstalled,
                    )
            }
        }
        // Custom specs are overlaid in their own entries order.
        customOverrides.forEach { result = result.overlay(it) }
        if (listPanel) {
            // Keep only the font files the listed themes still use.
            val fonts = HashSet<String>()
            // With listPanel every theme was translated, so fonts of disabled themes are kept too.
            for (info in shared.values) {
                info.spec.fontFile?.let { fonts.add(it) }
            }
            // Only here, after a full listing, so an enabled-only pass does not prune fonts that
            // disabled themes still use.
            ThemeFonts.prune(fontsDir, fonts)
            shareInfo = shared
            _themes.value = listed
            // this.listed is the flag; the local listed is the theme list built above.
            this.listed = true
            _themesListed.value = true
        }
        // The default layouts gathered above are stacked into one and applied to the stacked spec
        // before it is normalized.
        val spec = ActiveThemeCache.normalize(
            ThemeTranslator.withLayoutDefault(result, ThemeTranslator.stackDefaultLayout(layouts)))
        // With no theme contributing anything, the themed library layout pref is cleared.
        if (spec.isEmpty) PrefManager.clearThemedLibraryLayout()
        publishLocked(spec)
        _enabledCount.value = count
        // Written only if it differs from the last saved cache.
        saveActiveLocked(ActiveThemeCache.Saved(spec, count))
    }

    /**
     * Writes the active spec and count to .active.json under activeKey, which startLocked reads
     * back on the next start.
     */
    private fun saveActiveLocked(saved: ActiveThemeCache.Saved) {
        // Unchanged specs skip the disk write, which otherwise happens on every recompute.
        if (saved == savedActive) return
        val cacheFile = File(root, ".active.json")
        try {
            ActiveThemeCache.write(cacheFile, saved, activeKey)
            savedActive = saved
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: active theme not saved")
            // On failure the file is removed and savedActive cleared, so the next recompute tries
            // to write again.
            cacheFile.delete()
            savedActive = null
        }
    }

    /**
     * Memoized: the cache file is read at most once until classMap is replaced.
     */
    private fun classMapLocked(): SteamClassMap {
        classMap?.let { return it }
        var map: SteamClassMap? = null
        try {
            val file = File(root, ".classmap4.json").takeIf { it.isFile }
            if (file != null) {
                map = SteamClassMap.fromJson(file.readText())
            }
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: class map cache unreadable")
        }
        // A missing or unreadable cache becomes the empty map and is stored, so it is not read
        // again until a fetch replaces classMap.
        val result = map ?: SteamClassMap.EMPTY
        classMap = result
        return result
    }

    /**
     * Choices and colors are copied; images and fonts become absolute paths inside stateDir, and
     * stored names whose file is gone are dropped.
     */
    private fun Entry.valuesOf(): ThemeValues =
        ThemeValues(
            HashMap(choices),
            HashMap(colors),
            images.mapNotNull { (id, f) -> File(stateDir(this.id), f).takeIf(File::isFile)?.let { id to it.absolutePath } }.toMap(),
            fonts
                .mapNotNull { (id, file) -> File(stateDir(this.id), file).takeIf(File::isFile)?.let { id to it.absolutePath } }.toMap(),
        )

    /**
     * Turns the manifest's patches into panel options: a selector per patch plus a color, font or
     * image option per component.
     */
    private fun optionsOf(
        manifest: DeckyThemeManifest,
        values: ThemeValues,
        folder: File,
        assets: ThemeAssets,
        builtIn: Boolean,
    ): List<ThemeOption> {
        val out = ArrayList<ThemeOption>()
        // For the built-in manifest, consecutive patches of one section share a header; a section
        // that comes back later gets a header again.
        var section: String? = null
        for (patch in manifest.patches) {
            if (builtIn) {
                // Consecutive options of one section get a single header.
                BuiltInTheme.sectionOf(patch.name)?.let { name ->
                    if (name != section) {
                        section = name
                        out += ThemeOption.Section("section:$name", name)
                    }
                }
            }
            // The current value from the saved choices.
            val selected = patch.valueOf(values)
            // Patches of type "none" get no selector, but their components are still listed.
            if (patch.type != "none") {
                val selectorKind =
                    when (patch.type) {
                        "checkbox" -> ThemeOption.Choice.Kind.CHECKBOX
                        "slider" -> ThemeOption.Choice.Kind.SLIDER
                        else -> ThemeOption.Choice.Kind.DROPDOWN
                    }
                out +=
                    ThemeOption.Choice(
                        patch.name,
                        patch.name,
                        selectorKind,
                        patch.optionNames,
                        selected,
                    )
            }
            for (comp in patch.components) {
                // A component is active when the patch's selected value equals its on value.
                val enabled = selected == comp.on
                when (comp.type) {
                    "color-picker" -> {
                        // A value that does not parse as a color shows as opaque white.
                        val argb = CssValues.parseColor(manifest.componentValue(comp, values))?.toArgb() ?: 0xFFFFFFFF.toInt()
                        out += ThemeOption.Color(comp.key, comp.name, argb, enabled)
                    }
                    "font-picker" ->
                        out +=
                            ThemeOption.Font(
                                comp.key,
                                comp.name,
                                values.fonts[comp.key],
                                enabled,
                            )
                    else ->
                        out +=
                            ThemeOption.Image(
                                comp.key,
                                comp.name,
                                values.images[comp.key] ?: assets.resolve("/themes_custom/" + comp.default, folder, ""),
                                enabled,
                            )
                }
            }
        }
        return out
    }

    /**
     * Rebuilds state.json from the in-memory entries.
     */
    internal fun saveLocked() {
        // "order" holds ids in stacking order and "themes" their settings. Null or false fields
        // are left out, which loadLocked reads back as defaults; updateAvailable is not written.
        val json =
            JsonObject(
                linkedMapOf<String, JsonElement>(
                    "order" to JsonArray(entries.map { JsonPrimitive(it.id) }),
                    "themes" to JsonObject(
                        entries.associate { entry ->
                            entry.id to JsonObject(buildMap<String, JsonElement> {
                                put("enabled", JsonPrimitive(entry.enabled))
                                put("choices", entry.choices.toJsonObject())
                                put("colors", entry.colors.toJsonObject())
                                put("images", entry.images.toJsonObject())
                                // fonts appears only when non-empty, while choices, colors and
                                // images are always written.
                                if (entry.fonts.isNotEmpty()) put("fonts", entry.fonts.toJsonObject())
                                entry.storeId?.let { put("storeId", JsonPrimitive(it)) }
                                entry.storeVersion?.let { put("storeVersion", JsonPrimitive(it)) }
                                entry.communityId?.let { put("communityId", JsonPrimitive(it)) }
                                entry.communityVersion?.let {
                                    put("communityVersion", JsonPrimitive(it))
                                }
                                if (entry.communityInstalled) {
                                    put("communityInstalled", JsonPrimitive(true))
                                }
                                if (entry.communityMine) put("communityMine", JsonPrimitive(true))
                                if (entry.custom) put("custom", JsonPrimitive(true))
                                entry.name?.let { put("name", JsonPrimitive(it)) }
                            })
                        },
                    ),
                ).also {
                    ShareDisplayName.write(it, _shareDisplayName.value)
                },
            )
        // The folder may not exist before the first save.
        root.mkdirs()
        // Write to a temp file then rename, so a kill mid-write can't leave a
        // truncated state.json behind.
        val tmp = File(root, "state.json.tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(File(root, "state.json"))) {
            File(root, "state.json").writeText(json.toString())
            tmp.delete()
        }
    }

    /**
     * Writes each string value as a JSON string.
     */
    private fun Map<String, String>.toJsonObject(): JsonObject = JsonObject(mapValues { JsonPrimitive(it.value) })

    /**
     * Whether saved entry or theme folder [id] gets an entry: a bare
     * builtin-custom is dropped, and a folder needs a readable manifest.
     */
    private fun loadTryLoad(
        saved: Map<String, Entry>,
        folders: Map<String, File>,
        id: String,
    ): Boolean {
        // Decides whether a saved id or folder becomes an entry; for a folder, its manifest is
        // loaded into manifests on the way.
        val s = saved[id]
        if (s?.custom == true) {
            // A builtin-custom that is disabled, not shared and has no saved values is dropped:
            // {"builtin-custom":{"enabled":false}} loads as no entry.
            val bare = id == "builtin-custom" && !s.enabled && s.communityId == null &&
                s.choices.isEmpty() && s.colors.isEmpty() && s.images.isEmpty() &&
                s.fonts.isEmpty()
            return !bare
        }
        // Non-custom entries need a folder on disk; a saved id without one is dropped.
        val dir = folders[id] ?: return false
        return try {
            // A folder whose manifest fails to load is skipped and logged, not fatal to the load.
            manifests[id] = ThemeLoader.loadManifest(dir)
            true
        } catch (e: Exception) {
            Timber.w(e, "ThemeManager: skipping theme folder $id")
            false
        }
    }

    /**
     * Read state.json and the theme folders: saved entries first in their
     * saved order, then folders without saved state as disabled entries.
     */
    private fun loadLocked() {
        // Created so listing and writing below work on a first run.
        root.mkdirs()
        // Work folders from interrupted imports or installs are removed.
        File(root, ".tmp").deleteRecursively()
        // Caches of earlier class map formats are deleted so they do not linger.
        OLD_CLASS_MAP_FILES.forEach { File(root, it).delete() }

        // Saved entries keyed by id, in the order given by "order".
        val saved = LinkedHashMap<String, Entry>()
        var migrateSaved: Boolean
        try {
            val state = root.resolve("state.json")
            if (state.isFile) {
                val root = Json.parseToJsonElement(state.readText()) as? JsonObject
                _shareDisplayName.value = ShareDisplayName.read(root)
                val themes = root?.get("themes") as? JsonObject
                // Only ids in "order" become saved entries; themes present under "themes" but
                // missing from "order" are ignored.
                val order =
                    (root?.get("order") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        ?: emptyList()
                // Each id in order becomes one saved entry.
                for (id in order) {
                    // An id with no settings object gets defaults: disabled and empty maps.
                    val entry = themes?.get(id) as? JsonObject ?: JsonObject(emptyMap())
                    saved[id] =
                        Entry(
                            id,
                            enabled = (entry["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false,
                            choices = strMap(entry["choices"]),
                            colors = strMap(entry["colors"]),
                            images = strMap(entry["images"]),
                            fonts = strMap(entry["fonts"]),
                            storeId = (entry["storeId"] as? JsonPrimitive)?.contentOrNull,
                            storeVersion = (entry["storeVersion"] as? JsonPrimitive)
                                ?.contentOrNull,
                            communityId = (entry["communityId"] as? JsonPrimitive)
                                ?.contentOrNull,
                            communityVersion = (entry["communityVersion"] as? JsonPrimitive)
                                ?.contentOrNull?.toIntOrNull(),
                            communityInstalled =
                            (entry["communityInstalled"] as? JsonPrimitive)
                                ?.booleanOrNull == true,
                            communityMine =
                            (entry["communityMine"] as? JsonPrimitive)?.booleanOrNull == true,
                            custom = (id == "builtin-custom") ||
                                (entry["custom"] as? JsonPrimitive)?.booleanOrNull == true,
                            name = (entry["name"] as? JsonPrimitive)
                                ?.contentOrNull
                                ?.let(::customName),
                        )
                }
            }
            // When migrateSaved on the builtin-custom values returns true, the state is saved at
            // the end of the load.
            migrateSaved = saved["builtin-custom"]?.let { e ->
                BuiltInTheme.migrateSaved(e.id, e.choices, e.colors, e.images, e.fonts)
            } == true
        } catch (e: Exception) {
            // Entries parsed before the failure stay in saved and are still used below.
            Timber.w(e, "ThemeManager: state unreadable")
            migrateSaved = false
        }

        // Rebuilt from scratch; tryLoad refills manifests as it goes.
        entries.clear()
        manifests.clear()
        // Only visible folders, keyed by name; associateBy keeps the sorted order.
        val folders =
            root.listFiles()
                .orEmpty()
                .filter { it.isDirectory && !it.name.startsWith(".") }
                .sortedWith(loadLockedComparator)
                .associateBy { it.name }
        fun tryLoad(id: String): Boolean = loadTryLoad(saved, folders, id)
        // Saved entries come first, in their saved order.
        for ((id, entry) in saved) {
            if (tryLoad(id)) entries.add(entry)
        }
        // Folders with no saved state are appended as disabled entries.
        for (id in folders.keys) {
            if (id !in saved && tryLoad(id)) entries.add(Entry(id, false))
        }

        // A failed save is only logged; the migrated values stay in memory and are written at the
        // next save.
        if (migrateSaved) {
            try {
                saveLocked()
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: renamed Custom theme options not saved")
            }
        }
    }

    /**
     * Publishes a spec to activeSpec, giving prepare a chance to preload its font first.
     */
    private fun publishLocked(spec: ThemeSpec) {
        // Preload the theme font before publishing a changed spec.
        if (spec.fontFile != null && spec != _activeSpec.value) {
            // Called only for a changed spec that has a font file; a throwing prepare is logged
            // and the spec is still published.
            try {
                prepare(spec)
            } catch (e: Exception) {
                Timber.w(e, "ThemeManager: theme font not preloaded")
            }
        }
        // Subscribers of activeSpec see the new spec from here.
        _activeSpec.value = spec
    }
}
