package app.jalmetra.utils

import android.content.Context

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PrefManager
import app.jalmetra.data.DepotInfo

import com.caltania.container.ContainerManager

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchStepsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun aKnownInstallScriptStepRunsOnceAndTheNextLaunchSkipsIt() {
        val gameDir = File(context.filesDir, "games/pspc").apply { mkdirs() }
        File(gameDir, "install_pspc_sdk_runtime.bat").writeText("@echo off")
        File(gameDir, "installscript.vdf").writeText(
            """
            "InstallScript"
            {
                "Run Process"
                {
                    "PSPC"
                    {
                        "process 1" "%INSTALLDIR%/install_pspc_sdk_runtime.bat"
                        "command 1" "/quiet"
                    }
                }
            }
            """.trimIndent(),
        )
        val container = ContainerManager(context).createContainer("STEAM_5").apply {
            drives = "A:${gameDir.path}"
            saveData()
        }
        val ran = mutableListOf<String>()
        repeat(2) { PreInstallSteps.runPending(container, "STEAM_5") { _, command -> ran += command } }
        assertEquals(listOf("\"A:\\install_pspc_sdk_runtime.bat\" /quiet"), ran)
    }

    @Test
    fun aSharedRedistDepotAddsItsComponentAndKeepsOnesTurnedOff() {
        val depots = listOf(
            DepotInfo(depotId = 228986, depotFromApp = 228980, sharedInstall = true),
            DepotInfo(depotId = 228983, depotFromApp = 228980, sharedInstall = true),
            DepotInfo(depotId = 228990),
        )
        val required = SteamRedistDepots.componentsForDepots(depots)
        assertEquals("vcrun2010=0,vcrun2022=1", SteamRedistDepots.mergeComponents("vcrun2010=0", required))
    }

    @Test
    fun aContainerMadeOnTheFirstLaunchStartsFromTheAppsDefaults() {
        ContainerUtils.getOrCreateContainer(context, "STEAM_7")
        val container = ContainerManager(context).getContainerById("STEAM_7")!!
        assertEquals(PrefManager.dxWrapper, container.dxWrapper)
        assertEquals(PrefManager.dxWrapperConfig, container.dxWrapperConfig)
    }
}
