package app.jalmetra.html5

import android.content.Context

import app.jalmetra.data.GameSource
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.StoreGameDao
import app.jalmetra.html5.fingerprint.CommonsZipDirectoryRef
import app.jalmetra.html5.fingerprint.DirectoryRef
import app.jalmetra.html5.fingerprint.EngineDetector
import app.jalmetra.html5.fingerprint.FileDirectoryRef
import app.jalmetra.html5.host.ElectronAsarSetup
import app.jalmetra.html5.host.Html5DiskPath
import app.jalmetra.html5.packed.C3Bundle
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.SteamService
import app.jalmetra.utils.CustomGameScanner

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

import java.io.File

import kotlinx.coroutines.runBlocking

import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Which installed games can run in the WebView runtime: those whose install holds a web game (an
 * entry page in a folder or a packed archive, or an Electron app), and how ([detect]).
 */
object Html5OptInService {
    /** The store tables the install folders are read from. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Libraries {
        fun gogGameDao(): GOGGameDao
        fun epicGameDao(): EpicGameDao
        fun amazonGameDao(): AmazonGameDao
        fun storeGameDao(): StoreGameDao
        fun appInfoDao(): AppInfoDao
    }

    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun isWebViewCapable(appId: String): Boolean = installDir(appId)?.let(::detect) != null

    /** The folder [appId] is installed in; null when it is not installed (or the app has not started). */
    fun installDir(appId: String): File? {
        val context = appContext ?: return null
        val source = GameSource.entries.firstOrNull { it.matches(appId) } ?: return null
        val id = source.idOf(appId)
        val libraries = EntryPointAccessors.fromApplication(context, Libraries::class.java)
        val path = runCatching {
            runBlocking {
                when (source) {
                    GameSource.STEAM -> libraries.appInfoDao().getInstalledApp(id.toInt())?.takeIf { it.isDownloaded }
                        ?.let { it.customInstallPath.ifEmpty { SteamService.getAppDirPath(id.toInt()) } }
                    GameSource.CUSTOM_GAME -> CustomGameScanner.all().firstOrNull { it.id.toString() == id }?.path
                    GameSource.GOG -> libraries.gogGameDao().getById(id)?.takeIf { it.isInstalled }?.installPath
                    GameSource.EPIC -> libraries.epicGameDao().getAllAsList().firstOrNull { it.id.toString() == id && it.isInstalled }?.installPath
                    GameSource.AMAZON -> libraries.amazonGameDao().getAllAsList().firstOrNull { it.appId.toString() == id && it.isInstalled }?.installPath
                    else -> libraries.storeGameDao().getByAppId(id.toInt())?.takeIf { it.isInstalled && it.source == source.name }?.installPath
                }
            }
        }.getOrNull()
        return path?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isDirectory }
    }

    /**
     * How the web game in [dir] runs, or null when it holds none: an `index.html` in the folder or
     * its `www/`, else a c3ab bundle or a ZIP (`package.nw`) with one, else an Electron app.
     */
    fun detect(dir: File): WebViewContainer? {
        for (root in listOf(dir, File(dir, "www"))) {
            val entry = Html5DiskPath.resolveCaseInsensitive(root, "index.html")?.takeIf { it.isFile } ?: continue
            return webGame(FileDirectoryRef(root), root.path, entry.name)
        }
        for (file in dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }) {
            val packed = runCatching {
                when {
                    C3Bundle.isBundle(file) -> C3Bundle.open(file).use { webGame(it, "c3ab:${file.path}") }
                    file.extension.lowercase() in setOf("zip", "nw") ->
                        ZipFile.builder().setFile(file).get().use { webGame(CommonsZipDirectoryRef(it), "zip:${file.path}") }
                    else -> null
                }
            }.getOrNull()
            if (packed != null) return packed
        }
        val electron = ElectronAsarSetup.open(dir.path, EngineProfile.of("pack:electron")) ?: return null
        return try {
            val entry = electron.resolvedEntry?.takeIf(electron.archive::exists) ?: electron.protocolPage?.entryName
            entry?.let { WebViewContainer(engineProfile = "pack:electron", webRoot = dir.path, entryPoint = it) }
        } finally {
            electron.close()
        }
    }

    /** The web game at [root] (with its engine), when it has the entry page [entry]. */
    private fun webGame(root: DirectoryRef, webRoot: String, entry: String = "index.html"): WebViewContainer? {
        if (!root.exists(entry)) return null
        val engine = EngineDetector.detect(root)
        return WebViewContainer(engineProfile = engine?.engineId, subEngine = engine?.subEngine, webRoot = webRoot, entryPoint = entry)
    }
}
