package app.jalmetra.service.store

import android.content.Context
import android.os.Environment

import app.jalmetra.PluviaApp_HiltComponents
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.db.dao.StoreGameDao
import app.jalmetra.enums.Marker
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.utils.MarkerUtils

import com.caltania.container.Container

import dagger.hilt.internal.GeneratedComponentManager

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The games of the store connectors ([StoreAdapters]) and their running installs: the in-memory
 * mirror of the store-game table, the download registry that [StoreDownloadService] watches, and
 * what the library, the game page and the launcher ask of a store game.
 */
object StoreGames {
    /** The store-game table by app id, as last mirrored from the database; empty until it is. */
    @Volatile
    var byAppId: Map<Int, StoreGame> = emptyMap()

    internal val _all = MutableStateFlow<List<StoreGame>>(emptyList())

    /** Every store game, as last mirrored from the database. */
    val all: StateFlow<List<StoreGame>> = _all.asStateFlow()

    /** When each game's latest version was last asked of its store (ms). */
    internal val updateCheckedAt = ConcurrentHashMap<Int, Long>()

    /** The installs and the mirror; they live as long as the process. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var storeGameDao: StoreGameDao? = null
    private var application: Context? = null
    private var mirror: Job? = null

    /** Takes the table from the app's graph and starts mirroring it (again for a new application). */
    @Synchronized
    fun init(context: Context) {
        if (application === context.applicationContext) return
        application = context.applicationContext
        val graph = (context.applicationContext as GeneratedComponentManager<*>).generatedComponent()
        storeGameDao = (graph as PluviaApp_HiltComponents.SingletonC).storeGameDao()
        mirror?.cancel()
        byAppId = emptyMap()
        mirror = scope.launch { attachStoreGames() }
    }

    /** Reads the libraries of the stores signed in to, in the background. */
    fun refreshSignedIn(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            for (adapter in StoreAdapters.all) if (adapter.isSignedIn(appContext)) refreshLibrary(adapter.source, appContext)
        }
    }

    fun dao(): StoreGameDao = checkNotNull(storeGameDao) { "StoreGames is not initialised" }

    /** The game with this app id, from the mirror; null when it has none. */
    fun game(appId: Int): StoreGame? = byAppId[appId]

    /** Install jobs by app id; an entry leaves the map when its job ends. */
    val downloads = ConcurrentHashMap<Int, DownloadInfo>()

    /** The installs still running, which keep [StoreDownloadService] in the foreground. */
    val activeDownloads: Map<Int, DownloadInfo>
        get() = downloads.filterValues { it.isActive }

    /** The connector of the game's store; null for a source no connector serves. */
    fun adapter(game: StoreGame): StoreAdapter? =
        GameSource.entries.firstOrNull { it.name == game.source }?.let(StoreAdapters::of)

    /** Records why the game can't be installed from its store. */
    suspend fun markUnsupported(appId: Int, reason: String) {
        val game = dao().getByAppId(appId) ?: return
        dao().update(game.copy(unsupportedReason = reason))
    }

    /**
     * Makes sure the connector's helper is in place and serves its store: a helper not yet known
     * is prepared first. Fails when it can't be had or doesn't serve the store.
     */
    suspend fun ensureHelper(context: Context, adapter: StoreAdapter): Result<Unit> = runCatching {
        if (adapter.helperServesStore(context) == null) adapter.prepareHelper(context)
        if (adapter.helperServesStore(context) == false) {
            throw UnsupportedOperationException("The ${adapter.displayName} helper does not serve this store")
        }
    }

    /** Where the game is installed, or else goes: a folder named after it under the store's games folder. */
    fun installDir(context: Context, game: StoreGame): File {
        if (game.installPath.isNotEmpty()) return File(game.installPath)
        val store = adapter(game)?.displayName ?: game.source
        val name = game.title.replace(Regex("[\\\\/:*?\"<>|]"), "").trim().ifEmpty { game.productId }
        return File(File(Environment.getExternalStorageDirectory(), "$store Games"), name)
    }

    /**
     * [path] as the container's Windows sees it: under the drive whose folder holds it, else
     * under Z:, which Wine maps to the root.
     */
    fun windowsDir(container: Container, path: String): String {
        for (drive in Container.drivesIterator(container.drives)) {
            val root = drive[1].trimEnd('/')
            if (root.isNotEmpty() && (path == root || path.startsWith("$root/"))) {
                return "${drive[0]}:" + path.removePrefix(root).replace('/', '\\').ifEmpty { "\\" }
            }
        }
        return "Z:" + path.replace('/', '\\')
    }

    /**
     * Queues the install of the store game [appId] through its connector; null when the game or
     * its connector is unknown. The foreground service keeps the process alive meanwhile.
     */
    fun download(context: Context, appId: Int): GameDownloadService.QueuedDownload? {
        val game = game(appId) ?: return null
        val adapter = adapter(game) ?: return null
        val source = GameSource.valueOf(game.source)
        return GameDownloadService.registerDownload(context, source, appId.toString()) { ctx ->
            val info = DownloadInfo(1, appId, CopyOnWriteArrayList(listOf(appId)))
            val previous = downloads.put(appId, info)
            val dir = installDir(ctx, game)
            MarkerUtils.addMarker(dir.path, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
            StoreDownloadService.start(ctx)
            scope.launch { downloadJob(previous, game, dir, adapter, ctx, info, appId, ctx, source) }
            info
        }
    }

    /** Whether a newer version of the installed game [appId] is out, asked of its store at most every ten minutes. */
    suspend fun checkForUpdate(appId: Int, context: Context): Boolean = performUpdateCheck(appId, context)
}
