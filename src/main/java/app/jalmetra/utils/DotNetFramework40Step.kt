package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker

import com.caltania.container.Container

import java.io.File

import timber.log.Timber

/**
 * A .NET Framework 4.0 pre-install step for Steam games. Runs the 4.0 installer once
 * per container, then sets mscoree native when Microsoft's mscoree.dll is in place,
 * or abandons the .NET setup otherwise.
 */
object DotNetFramework40Step : PreInstallStep {
    override val viaShell: Boolean = false

    override val marker = Marker.DOTNET_FRAMEWORK_40_RUN

    override val keepsBootSplash: Boolean = true

    fun installer(container: Container): File =
        File(DotNetFrameworkStep.wineDir(container), "drive_c/ProgramData/$INSTALLER_NAME")

    /**
     * Pending only while this step's marker is absent, the general .NET step is still pending and
     * the game folder supplies an installer step.
     */
    fun isPending(container: Container, gameDirPath: String): Boolean =
        !MarkerUtils.hasMarker(gameDirPath, marker) &&
            DotNetFrameworkStep.isPending(container, gameDirPath) &&
            DotNetFrameworkStep.installerStep(File(gameDirPath)) != null

    override fun appliesTo(container: Container, gameSource: GameSource, gameDirPath: String): Boolean =
        gameSource == GameSource.STEAM && isPending(container, gameDirPath)

    /**
     * Null when the installer is not in ProgramData or when hasFreeSpace fails for the game
     * folder.
     */
    override fun buildCommand(
        container: Container,
        appId: String,
        gameSource: GameSource,
        gameDir: File,
        gameDirPath: String,
    ): String? =
        if (installer(container).isFile && DotNetFrameworkStep.hasFreeSpace(gameDir)) INSTALL_COMMAND else null

    override fun beforeRun(container: Container) =
        DotNetFrameworkStep.prepare(container, WINEPREFIX)

    override fun afterRun(container: Container) {
        // stop() reports whether the installer stalled.
        val stalled = InstallWatchdog.stop()
        // The installer is deleted whatever the outcome, so buildCommand returns null for this
        // container afterwards.
        installer(container).delete()

        // Only a completed install with Microsoft's mscoree.dll in place makes mscoree native.
        if (!stalled && DotNetFrameworkStep.nativeMscoreeInPlace(container)) {
            DotNetFrameworkStep.setMscoreeNative(container)
            Timber.tag("DotNetFramework40Step")
                .i("Microsoft's mscoree.dll in place in %s, mscoree native", container.id)
            return
        }

        DotNetFrameworkStep.abandon(
            container,
            if (stalled) "the 4.0 installer stalled" else "no Microsoft mscoree.dll after the 4.0 installer",
        )
    }

    private const val INSTALLER_NAME = "dotNetFx40_Full_x86_x64.exe"

    private const val WINEPREFIX = "winxp64"

    /**
     * Windows path of the file that installer() names. /q runs it silently and /norestart
     * suppresses a reboot.
     */
    private const val INSTALL_COMMAND = "C:\\ProgramData\\$INSTALLER_NAME /q /norestart"

}
