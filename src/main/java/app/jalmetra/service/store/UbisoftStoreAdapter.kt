/*
 * Bridges the generic store adapter interface to UbisoftStore for sign-in, library listing,
 * sizing, install, launch and uninstall. Library entries become StoreGame values with the
 * Ubisoft-only fields packed into JSON metadata, and ubisoftGame rebuilds a UbisoftStoreGame from
 * that metadata whenever a later call needs one. A launch runs in order: prepareLaunch signs in,
 * checks the install and pulls cloud saves; launchCommand then builds the command line; afterExit
 * pushes saves once the game exits. Failed Result values are rethrown through getOrThrow, except
 * in prepareLaunch, which reports them as StoreLaunchPrep.Failed.
 */
package app.jalmetra.service.store

import android.content.Context

import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.enums.SaveLocation
import app.jalmetra.service.ubisoft.UbisoftCloudPreference
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager
import app.jalmetra.service.ubisoft.UbisoftHelperArchive
import app.jalmetra.service.ubisoft.UbisoftHelperConfig
import app.jalmetra.service.ubisoft.UbisoftStore
import app.jalmetra.service.ubisoft.UbisoftStoreGame

import com.caltania.container.Container

import java.io.File

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

import timber.log.Timber

/**
 * [StoreAdapter] for Ubisoft games, backed by [UbisoftStore].
 */
object UbisoftStoreAdapter : StoreAdapter {
    override val source = GameSource.UBISOFT
    override val displayName = "Ubisoft"

    override fun isSignedIn(context: Context) = UbisoftStore.isSignedIn(context)

    override fun helperServesStore(context: Context): Boolean? {
        // Unknown until the helper is extracted; then whether it hosts the
        // download service.
        if (!UbisoftHelperArchive.isReady(context.filesDir)) return null
        return UbisoftHelperConfig.optional(context, "ubi.demux.service.download") != null
    }

    override suspend fun prepareHelper(context: Context) {
        // The trailing lambda is empty, so the call runs only for its download-and-extract effect.
        UbisoftHelperArchive.downloadAndExtract(context) {}
    }

    override fun accountName(context: Context): String? {
        if (!isSignedIn(context)) return null
        // The persona name when known, else the store's display name.
        return UbisoftStore.displayName(context) ?: displayName
    }

    override suspend fun signIn(context: Context) = UbisoftStore.signIn(context)

    override fun signOut(context: Context) = UbisoftStore.signOut(context)

    /**
     * A failed library Result throws here. The manifest is stored both as latestVersion and inside
     * metadata.
     */
    override suspend fun fetchLibrary(context: Context): List<StoreGame> =
        UbisoftStore.library(context).getOrThrow().map {
            StoreGame(
                source = source.name,
                productId = it.productId.toString(),
                title = it.title,
                iconUrl = it.iconUrl,
                coverUrl = it.coverUrl,
                heroUrl = it.heroUrl,
                latestVersion = it.latestManifest,
                metadata = JSONObject()
                    .put("uplayId", it.uplayId)
                    .put("latestManifest", it.latestManifest)
                    .put("configuration", it.configuration)
                    .put("logoUrl", it.logoUrl)
                    .put("appId", it.appId)
                    .toString(),
            )
        }

    /**
     * Malformed metadata yields null and a missing key yields an empty string, and orEmpty turns
     * both into an empty string, so this never returns null.
     */
    override fun logoUrl(game: StoreGame): String? =
        runCatching { JSONObject(game.metadata).optString("logoUrl") }.getOrNull().orEmpty()

    internal fun ubisoftGame(game: StoreGame): UbisoftStoreGame {
        // Unparsable metadata falls back to an empty object, so uplayId reads as 0 and the string
        // fields as empty. latestManifest falls back to game.latestVersion, and productId.toLong()
        // throws NumberFormatException on a non-numeric id.
        val m = runCatching { JSONObject(game.metadata) }.getOrDefault(JSONObject())
        return UbisoftStoreGame(
            productId = game.productId.toLong(),
            uplayId = m.optLong("uplayId"),
            title = game.title,
            coverUrl = game.coverUrl,
            iconUrl = game.iconUrl,
            heroUrl = game.heroUrl,
            latestManifest = m.optString("latestManifest").ifEmpty { game.latestVersion },
            configuration = m.optString("configuration"),
            appId = m.optString("appId"),
        )
    }

    override suspend fun downloadSizes(context: Context, game: StoreGame): Pair<Long, Long> {
        val info = UbisoftStore.installInfo(context, ubisoftGame(game)).getOrThrow()
        // A non-null unsupported message is raised as an exception instead of returning sizes.
        info.unsupported?.let { throw UnsupportedOperationException(it) }
        // The first value is the download size in bytes and the second is the installed size.
        return info.downloadBytes to info.installBytes
    }

    /**
     * Reads only the cached value and makes no store call; an empty string becomes null.
     */
    override suspend fun latestVersion(context: Context, game: StoreGame): String? =
        game.latestVersion.takeIf { it.isNotEmpty() }

    /**
     * The manifest id of the finished install is returned as the installed version.
     */
    override suspend fun install(
        context: Context,
        game: StoreGame,
        installDir: File,
        info: DownloadInfo,
    ): String = UbisoftStore.install(context, ubisoftGame(game), installDir, info).getOrThrow().manifestId

    /**
     * The relative path is returned only when an installed record exists for installDir; the game
     * itself is not inspected.
     */
    override fun executable(game: StoreGame, installDir: File): String? =
        if (UbisoftStore.installedRecord(installDir) != null) {
            ".jalmetra-ubisoft/ubihost.exe"
        } else {
            null
        }

    override suspend fun prepareLaunch(
        context: Context,
        container: Container,
        game: StoreGame,
        location: SaveLocation,
    ): StoreLaunchPrep {
        // A live session is required before launching. The sign-in puts the helper, whose
        // configuration the sign-in page reads, in place first.
        UbisoftStore.signIn(context).onFailure {
            return StoreLaunchPrep.Failed(it.message.orEmpty())
        }
        // A failed launch check is reported as a launch error.
        val dir = File(game.installPath)
        // onFailure is inline, so this return exits prepareLaunch directly with Failed instead of
        // leaving just the lambda.
        runCatching {
            UbisoftStore.checkLaunch(context, dir, ubisoftGame(game).appId)
        }.onFailure {
            return StoreLaunchPrep.Failed(it.message.orEmpty())
        }
        // Containers limited to local saves skip cloud sync entirely and launch straight away.
        if (container.isLocalSavesOnly) return StoreLaunchPrep.Ready
        val pref = when (location) {
            SaveLocation.Local -> UbisoftCloudPreference.LOCAL
            SaveLocation.Remote -> UbisoftCloudPreference.REMOTE
            SaveLocation.None -> UbisoftCloudPreference.NONE
        }
        // The uplayId in the installed record wins; the metadata value, which may be 0 when
        // missing, is only the fallback.
        val uplayId = UbisoftStore.installedRecord(dir)?.uplayId
            ?: ubisoftGame(game).uplayId
        // Cloud save sync according to the chosen save location.
        val pull = UbisoftCloudSavesManager.syncBeforeLaunch(
            context, container, game.appId, pref, uplayId,
        )
        Timber.i("Ubisoft cloud save pull for ${game.title}: $pull")
        // Every other pull result still gives Ready and is only logged above.
        return if (pull is UbisoftCloudSavesManager.PullResult.Conflict) {
            // Both sides changed: let the UI resolve the conflict.
            StoreLaunchPrep.SaveConflict(pull.localMillis, pull.remoteMillis)
        } else {
            StoreLaunchPrep.Ready
        }
    }

    override fun launchCommand(
        context: Context,
        container: Container,
        game: StoreGame,
        gameDirWindows: String,
    ): StoreLaunch {
        // launchCommand does not suspend, so runBlocking holds the calling thread until
        // UbisoftStore.prepareLaunch finishes.
        val launch = runBlocking {
            UbisoftStore.prepareLaunch(
                context,
                container,
                File(game.installPath),
                ubisoftGame(game).appId,
                gameDirWindows,
            )
        }.getOrThrow()
        // For example, executable C:\g\a.exe with empty arguments gives winhandler.exe
        // "C:\g\a.exe" followed by a space, which trimEnd removes.
        return StoreLaunch("winhandler.exe \"${launch.executable}\" ${launch.arguments}".trimEnd())
    }

    override suspend fun onUninstall(context: Context, game: StoreGame) {
        // With no recorded install path, the store uninstall is not called.
        if (game.installPath.isNotEmpty()) {
            UbisoftStore.uninstall(
                context,
                File(game.installPath),
                game.productId.toLong(),
            )
        }
    }

    override suspend fun afterExit(context: Context, container: Container, game: StoreGame) {
        // Mirrors prepareLaunch: local-only containers never push saves.
        if (container.isLocalSavesOnly) return
        // Push cloud saves after the game exits.
        UbisoftCloudSavesManager.syncAfterExit(context, container, game.appId)
    }
}
