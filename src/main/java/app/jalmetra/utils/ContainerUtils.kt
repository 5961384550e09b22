package app.jalmetra.utils

import android.content.Context

import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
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

import `in`.dragonbra.javasteam.types.KeyValue

import kotlinx.coroutines.runBlocking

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

    /** Removes the container with this id, its folder included; a missing one is left alone. */
    fun deleteContainer(context: Context, containerId: String) {
        val manager = ContainerManager(context)
        manager.getContainerById(containerId)?.let { manager.removeContainer(it) }
    }

    /** The POSIX locale of a container language ("english" gives "en_US.UTF-8"); English when unknown. */
    fun mapLanguageToLocale(language: String): String = when (language.lowercase()) {
        "german" -> "de_DE.UTF-8"
        "french" -> "fr_FR.UTF-8"
        "spanish" -> "es_ES.UTF-8"
        "italian" -> "it_IT.UTF-8"
        "polish" -> "pl_PL.UTF-8"
        "russian" -> "ru_RU.UTF-8"
        "portuguese", "brazilian" -> "pt_BR.UTF-8"
        "japanese" -> "ja_JP.UTF-8"
        "koreana" -> "ko_KR.UTF-8"
        "schinese" -> "zh_CN.UTF-8"
        "tchinese" -> "zh_TW.UTF-8"
        else -> "en_US.UTF-8"
    }

    /**
     * The container of the game [appId], made on its first launch: drive A is the game's install
     * folder as its store records it, and the executable the one the store names (Steam's first
     * Windows launch entry, with its arguments; Epic's recorded executable; else the install folder's
     * first program). A new container starts from the app's container defaults ([PrefManager]).
     */
    fun getOrCreateContainer(context: Context, appId: String): Container {
        if (hasContainer(context, appId)) return getContainer(context, appId)
        val container = ContainerManager(context).createContainer(appId)
        container.dxWrapper = PrefManager.dxWrapper
        container.dxWrapperConfig = PrefManager.dxWrapperConfig
        container.graphicsDriver = PrefManager.graphicsDriver
        val gameId = runCatching { extractGameIdFromContainerId(appId) }.getOrNull() ?: return container
        var executable = ""
        val installPath = runCatching {
            when (extractGameSourceFromContainerId(appId)) {
                GameSource.STEAM -> SteamService.getAppDirPath(gameId).also {
                    SteamService.getAppInfoOf(gameId)?.let { app -> executable = steamExecutable(app.config, container) }
                }
                // The game's record is in the database whether or not the store's service runs.
                GameSource.GOG -> (GOGService.getGOGGameOf(gameId.toString())
                    ?: runBlocking { (context.applicationContext as? PluviaApp)?.gogGameDao?.getById(gameId.toString()) })?.installPath
                GameSource.EPIC -> EpicService.getEpicGameOf(gameId)?.also { executable = it.executable }?.installPath
                GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(gameId)?.installPath
                GameSource.CUSTOM_GAME -> CustomGameScanner.all().firstOrNull { it.id == gameId }?.path
                else -> StoreGames.game(gameId)?.installPath
            }
        }.getOrNull()
        if (!installPath.isNullOrEmpty()) {
            container.drives = "A:$installPath"
            // Where the store names no executable, the first program of the install folder.
            if (executable.isEmpty()) CustomGameScanner.findExecutable(File(installPath))?.let { executable = it.relativeTo(File(installPath)).path }
        }
        container.executablePath = executable
        container.saveData()
        return container
    }

    // The executable of the first launch entry for Windows in a Steam app's config (KeyValues
    // text); its arguments go to the container's "execArgs".
    private fun steamExecutable(config: String, container: Container): String {
        fun KeyValue.child(name: String) = children.firstOrNull { it.name.equals(name, ignoreCase = true) }
        val launch = runCatching { KeyValue.loadFromString(config) }.getOrNull()?.child("launch") ?: return ""
        val entry = launch.children.firstOrNull { entry ->
            val os = entry.child("config")?.child("oslist")?.value.orEmpty()
            !entry.child("executable")?.value.isNullOrEmpty() && (os.isEmpty() || "windows" in os)
        } ?: return ""
        entry.child("arguments")?.value?.let { container.putExtra("execArgs", it) }
        return entry.child("executable")?.value.orEmpty()
    }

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

    /** The host folder of drive A in a container's drive list ([Container.drives]): the game's install folder. */
    fun getADrivePath(drives: String?): String? =
        Container.drivesIterator(drives).firstOrNull { it[0].equals("A", ignoreCase = true) }?.get(1)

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
