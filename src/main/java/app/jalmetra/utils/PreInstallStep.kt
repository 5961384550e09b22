/*
 * Describes a step that checks whether it applies to a container and game source, builds an
 * optional command string, and offers no-op hooks plus defaulted flags.
 */
package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker
import com.caltania.container.Container
import java.io.File

interface PreInstallStep {
    fun appliesTo(container: Container, gameSource: GameSource, gameDirPath: String): Boolean
    fun buildCommand(
        container: Container,
        appId: String,
        gameSource: GameSource,
        gameDir: File,
        gameDirPath: String,
    ): String?
    fun beforeRun(container: Container) {}

    fun afterRun(container: Container) {}

    val marker: Marker
    /**
     * Implementers get true here and false below unless they override.
     */
    val viaShell: Boolean get() = true
    val keepsBootSplash: Boolean get() = false
}
