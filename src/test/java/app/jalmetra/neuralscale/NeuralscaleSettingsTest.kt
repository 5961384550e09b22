package app.jalmetra.neuralscale

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NeuralscaleSettingsTest {
    private lateinit var container: Container
    private lateinit var systemReg: File

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        container = ContainerManager(context).createContainer("STEAM_7")
        systemReg = File(container.rootDir, ".wine/system.reg")
        systemReg.appendText(
            """

            [System\\ControlSet001\\Services\\nvlddmkm] 1700000000
            "Type"=dword:00000001

            [System\\CurrentControlSet\\Services\\nvlddmkm] 1700000000
            "Start"=dword:00000003

            [System\\CurrentControlSet\\Services\\nvlddmkm\\Global] 1700000000
            "x"="y"

            """.trimIndent(),
        )
    }

    @Test
    fun ngxKeysAreStagedIntoSystemRegAndRemovedAgain() {
        assertTrue(NeuralscaleSettings.applyNgxRegistry(container))

        val staged = systemReg.readText()
        val driver = staged.substringAfter("[System\\\\ControlSet001\\\\Services\\\\nvlddmkm]").substringBefore("\n[")
        assertTrue(driver.contains("\"Type\"=dword:00000001"))
        assertTrue(driver.contains("\"Start\"=dword:00000004"))
        assertTrue(driver.contains("\"Enable\"=dword:00000001"))
        val global = staged.substringAfter("[Software\\\\NVIDIA Corporation\\\\Global]").substringBefore("\n[")
        assertTrue(global.contains("\"FullPath\"=\"C:\\\\windows\\\\system32\""))
        assertTrue(global.contains("\"Enable\"=dword:00000001"))
        // The control-set link and its subkeys are gone.
        assertFalse(staged.contains("CurrentControlSet"))
        assertTrue(File(container.rootDir, ".wine/drive_c/ProgramData/NVIDIA/NGX/models").isDirectory)

        assertTrue(NeuralscaleSettings.removeNgxRegistry(container))

        val removed = systemReg.readText()
        assertFalse(removed.contains("\"Enable\"="))
        assertFalse(removed.contains("\"Start\"="))
        assertTrue(removed.contains("\"Type\"=dword:00000001"))
    }

    @Test
    fun ngxStagingNeedsAPrefix() {
        systemReg.delete()

        assertFalse(NeuralscaleSettings.applyNgxRegistry(container))
        assertFalse(NeuralscaleSettings.applyNgxRegistry(null))
        assertFalse(systemReg.exists())
    }

    @Test
    fun vramIsReadFromTheUserHive() {
        assertEquals(0, NeuralscaleSettings.vramMb(container))
        File(container.rootDir, ".wine/user.reg").appendText(
            "\n[Software\\\\Wine\\\\Direct3D] 1700000000\n\"VideoMemorySize\"=\"4096\"\n",
        )
        assertEquals(4096, NeuralscaleSettings.vramMb(container))
    }
}
