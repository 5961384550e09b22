package app.jalmetra.utils

import android.content.Context

import app.jalmetra.PluviaApp
import app.jalmetra.data.GameSource
import app.jalmetra.html5.Html5OptInService
import app.jalmetra.html5.host.Html5SessionTelemetry
import app.jalmetra.html5.savesync.Html5SaveSyncService
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.service.store.StoreGames

import com.caltania.container.Container
import com.caltania.container.ContainerData
import com.caltania.container.ContainerManager

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import java.io.File

/**
 * The per-game Wine containers and their ids. A game's container id is its app id: the source's
 * name, an underscore and the store's own id ("STEAM_440", "GOG_1207658924"), where a second
 * container of the same game carries a suffix in parentheses ("STEAM_440(1)").
 */
object ContainerUtils {
    /** Whether a container with this id exists. */
    fun hasContainer(context: Context, containerId: String): Boolean =
        ContainerManager(context).getContainerById(containerId) != null

    /** The container with this id; a missing one throws, so callers check [hasContainer] first. */
    fun getContainer(context: Context, containerId: String): Container =
        ContainerManager(context).getContainerById(containerId)
            ?: throw IllegalStateException("No container with the id $containerId")

    /** A copy of the container's settings, as the settings editors and the Optimize requests read them. */
    fun toContainerData(container: Container): ContainerData = ContainerData(
        displayServer = container.getDisplayServer(),
        dxwrapper = container.getDXWrapper(),
        dxwrapperConfig = container.getDXWrapperConfig(),
        executablePath = container.getExecutablePath(),
        emulator = container.getEmulator(),
        fexcorePreset = container.getFEXCorePreset(),
        envVars = container.getEnvVars(),
        graphicsDriverConfig = container.getGraphicsDriverConfig(),
        box64Version = container.getBox64Version(),
    )

    /** The store a container id belongs to; an id of no known source throws. */
    fun extractGameSourceFromContainerId(containerId: String): GameSource =
        GameSource.entries.firstOrNull { it.matches(containerId) }
            ?: throw IllegalArgumentException("No game source in the container id $containerId")

    /**
     * The store's numeric id inside a container id ("STEAM_440(1)" gives 440). An id of no known
     * source, or whose store id is not a number, throws.
     */
    fun extractGameIdFromContainerId(containerId: String): Int =
        extractGameSourceFromContainerId(containerId).idOf(containerId).substringBefore('(').trim().toInt()

    /**
     * The game's name as its store's library records it, or the container id itself when no
     * library knows the game (or its service is not running).
     */
    fun resolveGameName(containerId: String): String {
        val name = runCatching {
            val source = extractGameSourceFromContainerId(containerId)
            val gameId = extractGameIdFromContainerId(containerId)
            when (source) {
                GameSource.STEAM -> SteamService.getAppInfoOf(gameId)?.name
                GameSource.GOG -> GOGService.getGOGGameOf(gameId.toString())?.title
                GameSource.EPIC -> EpicService.getEpicGameOf(gameId)?.title
                GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(gameId)?.title
                // A custom game has no store record; its id is all there is.
                GameSource.CUSTOM_GAME -> null
                else -> StoreGames.game(gameId)?.title
            }
        }.getOrNull()
        return name?.takeIf { it.isNotBlank() } ?: containerId
    }

    /**
     * The runtime a game runs in: "webview" when its container is switched to the html5 runtime,
     * or, before it has a container, when its install holds a web game; else "wine".
     */
    fun resolveRuntime(context: Context, containerId: String): String {
        val container = ContainerManager(context).getContainerById(containerId)
        val webView = container?.getBox64Version()?.let { it == "html5" } ?: Html5OptInService.isWebViewCapable(containerId)
        return if (webView) "webview" else "wine"
    }

    /**
     * Writes [data] into the container (made when it has none) unless a game runs now; a change
     * of runtime that this makes is reported with its [trigger]. False when nothing was written.
     */
    fun applyToContainerGated(context: Context, containerId: String, data: ContainerData, trigger: String): Boolean {
        if (PluviaApp.xEnvironment != null) return false
        val from = resolveRuntime(context, containerId)
        val manager = ContainerManager(context)
        val container = runCatching { manager.getContainerById(containerId) ?: manager.createContainer(containerId) }.getOrNull() ?: return false
        container.setDisplayServer(data.displayServer)
        container.setDXWrapper(data.dxwrapper)
        container.setDXWrapperConfig(data.dxwrapperConfig)
        container.setExecutablePath(data.executablePath)
        container.setEmulator(data.emulator)
        container.setFEXCorePreset(data.fexcorePreset)
        container.setEnvVars(data.envVars)
        container.setGraphicsDriverConfig(data.graphicsDriverConfig)
        container.setBox64Version(data.box64Version)
        if (runCatching { container.saveData() }.isFailure) return false
        val to = resolveRuntime(context, containerId)
        if (to != from) Html5SessionTelemetry.captureRuntimeSwitched(containerId, from, to, trigger)
        return true
    }

    /** Deletes what the WebView keeps on disk for [origin] ("https://host"): its IndexedDB, file system and databases. */
    fun deleteOriginFiles(context: Context, origin: String) {
        val key = origin.replace("://", "_").replace(':', '_') + "_"
        for (dir in listOf("IndexedDB", "File System", "databases")) {
            File(context.dataDir, "app_webview/Default/$dir").listFiles()?.filter { it.name.startsWith(key) }?.forEach { it.deleteRecursively() }
        }
    }

    /** What the HTML5 runtime takes from the app's graph. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Html5SaveSyncEntryPoint {
        fun html5SaveSyncService(): Html5SaveSyncService
    }
}
