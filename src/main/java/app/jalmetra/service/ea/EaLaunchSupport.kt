package app.jalmetra.service.ea

import com.caltania.container.Container
import com.caltania.core.WineRegistryEditor

import java.io.File

/** Sets a prefix up for EA games and ends a launch's local EA server. */
object EaLaunchSupport {
    private const val KEY = "Software\\Wow6432Node\\Electronic Arts\\EA Desktop"

    /** Registers the EA app where games look for it: the folder of the stub the launch goes through. */
    fun setupPrefix(container: Container) {
        WineRegistryEditor(File(container.rootDir, ".wine/system.reg")).use { reg ->
            reg.setCreateKeyIfNotExist(true)
            reg.setStringValue(KEY, "InstallLocation", "C:\\Program Files (x86)\\Steam")
            reg.setStringValue(KEY, "ClientPath", "C:\\Program Files (x86)\\Steam\\eastub.exe")
        }
    }

    fun stop() = EaLsxServer.stop()
}
