/*
 * Makes sure a hybrid-mode Steam launch has its anti-cheat runtime tools, fetching any that are
 * missing. appliesTo limits this to Steam containers with hybrid mode on. isSatisfied and install
 * walk the same app-ID list and per-tool directories, so every tool install skips also counts as
 * satisfied. install downloads missing tools one at a time and turns any failure into an
 * IllegalStateException with a localized message.
 */
package app.jalmetra.utils.launchdependencies

import android.content.Context
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.download.GameDownloadService
import com.caltania.container.Container
import com.caltania.xenvironment.components.LinuxFexHybrid
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Downloads the anti-cheat runtime Steam tools listed in
 * [LinuxFexHybrid.AC_RUNTIME_APP_IDS] through the signed-in Steam account,
 * for Steam games launched in hybrid mode.
 *
 * Each tool lands in its own directory under the app's files directory and is
 * marked finished with a `.complete` file.
 */
object HybridAcRuntimesDependency : LaunchDependency {

    override fun appliesTo(container: Container, gameSource: GameSource, slot: Int): Boolean {
        if (gameSource != GameSource.STEAM) return false
        return LinuxFexHybrid.isEnabled(container)
    }

    /**
     * An empty ID list gives true, since all holds for no elements; one incomplete directory gives
     * false.
     */
    override fun isSatisfied(context: Context, container: Container, gameSource: GameSource, slot: Int): Boolean =
        LinuxFexHybrid.AC_RUNTIME_APP_IDS.all { appId ->
            LinuxFexHybrid.isAcRuntimeComplete(LinuxFexHybrid.acRuntimeDir(context.filesDir, appId))
        }

    override fun getLoadingMessage(context: Context, container: Container, gameSource: GameSource, slot: Int): String =
        context.getString(R.string.downloading)

    override suspend fun install(
        context: Context,
        container: Container,
        callbacks: LaunchDependencyCallbacks,
        source: GameSource,
        slot: Int,
    ) {
        // Checked before the loop, so nothing is downloaded while signed out.
        if (!SteamService.isLoggedIn) {
            Timber.tag("HybridAcRuntimes").w("Not signed in to Steam; the runtimes cannot be downloaded")
            throw IllegalStateException(context.getString(R.string.anticheat_steam_sign_in))
        }

        for (appId in LinuxFexHybrid.AC_RUNTIME_APP_IDS) {
            val dir = LinuxFexHybrid.acRuntimeDir(context.filesDir, appId)
            // Skipping finished tools lets a later retry resume at the first missing one.
            if (LinuxFexHybrid.isAcRuntimeComplete(dir)) continue

            Timber.tag("HybridAcRuntimes").i("Downloading Steam tool $appId to $dir")
            // Progress restarts from zero for each tool rather than spanning all of them.
            callbacks.setLoadingProgress(0f)
            try {
                // The download and file writes run on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    dir.mkdirs()
                    GameDownloadService.downloadSteamTool(appId, dir.path, callbacks.setLoadingProgress)
                    // Written only after downloadSteamTool returns without throwing, so a failed
                    // or cancelled download leaves no marker.
                    File(dir, ".complete").writeText("")
                }
                Timber.tag("HybridAcRuntimes").i("Steam tool $appId ready")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.tag("HybridAcRuntimes").w(e, "Steam tool $appId not downloaded")
                // The first failing tool ends install; later tools are not tried.
                throw IllegalStateException(context.getString(R.string.anticheat_runtime_download_failed), e)
            }
        }
    }
}
