package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker
import app.jalmetra.service.store.StoreAdapters
import app.jalmetra.service.store.StoreGames
import com.caltania.container.Container
import java.io.File

/**
 * Runs a store's own first-run / setup command once for an installed game, inside the prefix,
 * as a [PreInstallStep] tracked by [Marker.STORE_FIRST_RUN_DONE].
 *
 * The command itself comes from the store's adapter (`firstRunCommand`); this step passes it the
 * container, the store game, the install dir and the Windows-visible install path.
 */
object StoreFirstRunStep : PreInstallStep {

    override val marker = Marker.STORE_FIRST_RUN_DONE

    override val viaShell = false

    /** Prefix-local stamp file recording that this step has run for the container's prefix. */
    private fun prefixStamp(container: Container): File = File(container.rootDir, ".wine/${Marker.STORE_FIRST_RUN_DONE.fileName}")

    /**
     * A fresh prefix over an already-marked install dir, or the reverse, makes this true again, so
     * the step reruns.
     */
    override fun appliesTo(container: Container, gameSource: GameSource, gameDirPath: String): Boolean =
        StoreAdapters.of(gameSource) != null &&
            // Needed when either the install-dir marker or the prefix-local stamp is missing.
            (!MarkerUtils.hasMarker(gameDirPath, marker) || !prefixStamp(container).exists())

    override fun buildCommand(
        container: Container,
        appId: String,
        gameSource: GameSource,
        gameDir: File,
        gameDirPath: String,
    ): String? {
        // A non-numeric id or an unknown game returns before the stamp and the marker are written,
        // so appliesTo keeps reporting this step as needed.
        val gameId = gameSource.idOf(appId).toIntOrNull() ?: return null
        val game = StoreGames.game(gameId) ?: return null
        // Null when there is no adapter for the source or the adapter has nothing to run.
        val cmd = StoreAdapters.of(gameSource)?.firstRunCommand(
            container,
            game,
            gameDir,
            StoreGames.windowsDir(container, gameDirPath),
        )
        // Stamp the prefix once this step is reached, whether or not there is a command; failures are ignored.
        runCatching { prefixStamp(container).createNewFile() }
        // With no command to run, mark the install as done right away.
        if (cmd == null) {
            // Only the no-command case writes the install-dir marker here; when a command is
            // returned, this method leaves it unset.
            MarkerUtils.addMarker(gameDirPath, marker)
        }
        return cmd
    }
}
