package app.jalmetra.service.store

import android.content.Context
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.enums.SaveLocation
import com.caltania.container.Container
import java.io.File
import java.net.SocketException
import java.net.UnknownHostException

/**
 * A connector for a game store: sign-in, library, install and launch.
 */
interface StoreAdapter {
    /**
     * Key in StoreAdapters: must differ between registered connectors, or the later connector in
     * the list replaces the earlier one.
     */
    val source: GameSource

    /** Display name for UI; null falls back to the enum name. */
    val displayName: String?

    fun isSignedIn(context: Context): Boolean
    fun accountName(context: Context): String?

    /**
     * A failed sign-in comes back inside the Result, so callers must check it rather than treat a
     * normal return as success.
     */
    suspend fun signIn(context: Context): Result<Unit>
    fun signOut(context: Context)

    suspend fun fetchLibrary(context: Context): List<StoreGame>

    suspend fun latestVersion(context: Context, game: StoreGame): String?

    /** (download size, installed size) in bytes; null when the store has no build. */
    suspend fun downloadSizes(context: Context, game: StoreGame): Pair<Long, Long>?

    /**
     * Downloads and places the game's files in [installDir]; returns the installed version.
     */
    suspend fun install(
        context: Context,
        game: StoreGame,
        installDir: File,
        downloadInfo: DownloadInfo,
    ): String

    /** Store-specific cleanup when a game is uninstalled. */
    suspend fun onUninstall(context: Context, game: StoreGame) {}

    /** Whether the connector's helper serves this store. */
    fun helperServesStore(context: Context): Boolean? = true

    /** Make sure the connector's helper is ready. */
    suspend fun prepareHelper(context: Context) {}

    /** Wine-side preparation before [launchCommand]. */
    suspend fun prepareLaunch(
        context: Context,
        container: Container,
        game: StoreGame,
        saveLocation: SaveLocation,
    ): StoreLaunchPrep

    /** Optional Wine helper command to run once before the game's first launch. */
    fun firstRunCommand(container: Container, game: StoreGame, gameDir: File, gameDirWindows: String): String? = null

    /**
     * Optional known logo URL for the game. Empty means none is known.
     */
    fun logoUrl(game: StoreGame): String? = ""

    /** Wine-prefix cleanup after a launched process exits. */
    suspend fun afterExit(context: Context, container: Container, game: StoreGame)

    /**
     * The Windows executable for an installed game.
     */
    fun executable(game: StoreGame, gameFile: File): String?

    /**
     * The command line to start [game] inside [container] (Wine prefix).
     */
    @Throws(SocketException::class, UnknownHostException::class)
    fun launchCommand(context: Context, container: Container, game: StoreGame, args: String): StoreLaunch
}
