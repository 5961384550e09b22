package com.caltania.xenvironment.components

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import com.caltania.core.envvars.EnvVars
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinuxFexHybridTest {
    private lateinit var container: Container
    private lateinit var drives: File
    private lateinit var layout: LinuxFexHybrid.Layout
    private val native = File("/opt/proton")

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        container = ContainerManager(context).createContainer("STEAM_42")
        drives = File(container.rootDir, "drives")
        layout = LinuxFexHybrid.layout(drives, native, "4e69a3f34c")
    }

    @Test
    fun applyLaunchSplitsTheEnvironmentBetweenHostAndX64Side() {
        container.setAnticheatEnabled(true)
        container.setDrives("D:/storage/DownloadA:/games/Foo")
        // An installed EAC runtime, wrapped in one folder level.
        File(LinuxFexHybrid.acRuntimeDir(drives, 1826330), "eac/v2").mkdirs()
        File(LinuxFexHybrid.acRuntimeDir(drives, 1826330), ".complete").createNewFile()
        val host = EnvVars("LD_PRELOAD=/lib/hook.so WINEDEBUG=-all LINUXFEX_DXVK_CONFIG=a=1;b=2")
        val blocked = mutableListOf<String>()

        val x64 = LinuxFexHybrid.applyLaunch(container, host, layout, drives, native, "/tmp/.X11-unix/X0", "/prefix", blocked)!!

        assertEquals("A:\\;C:\\Program Files (x86)\\Steam\\steamapps\\common\\Foo\\", host.get("WINE_HYBRID_X64_EXES"))
        assertEquals(File(LinuxFexHybrid.acRuntimeDir(drives, 1826330), "eac").path, x64.get("PROTON_EAC_RUNTIME"))
        assertFalse(x64.has("LD_PRELOAD"))
        assertEquals("-all", x64.get("WINEDEBUG"))
        assertEquals("/prefix", x64.get("WINEPREFIX"))
        assertEquals("a=1;b=2", x64.get("DXVK_CONFIG"))
        // A value with ';' cannot travel in the packed lists, so it is reported and left out.
        assertEquals(listOf("DXVK_CONFIG"), blocked)
        val packed = host.get("WINE_HYBRID_X64_ENV").split(';')
        assertTrue("WINEPREFIX=/prefix" in packed && packed.none { it.startsWith("DXVK_CONFIG=") })
        assertTrue("DISPLAY=/tmp/.X11-unix/X0" in host.get("WINE_HYBRID_NATIVE_ENV").split(';'))
        assertEquals("0", host.get("WINEESYNC"))
    }

    @Test
    fun applyLaunchLeavesTheEnvironmentAloneWithoutAnticheat() {
        val host = EnvVars("WINEDEBUG=-all")
        val blocked = mutableListOf<String>()

        assertNull(LinuxFexHybrid.applyLaunch(container, host, layout, drives, native, "x", "/prefix", blocked))
        assertNull(LinuxFexHybrid.applyLaunch(null, host, layout, drives, native, "x", "/prefix", blocked))
        assertEquals("WINEDEBUG=-all", host.toString())
        assertTrue(blocked.isEmpty())
    }

    @Test
    fun prepareWritesTheGuestFilesAndLocksTheRuntimeFolders() {
        LinuxFexHybrid.prepare(layout, "10.0.0.1")

        val etc = File(layout.rootfs, "etc")
        assertEquals("nameserver 10.0.0.1\n", File(etc, "resolv.conf").readText())
        assertFalse(File(etc, "ld.so.preload").exists())
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(layout.run.toPath())))

        LinuxFexHybrid.overlayLib(layout).apply { parentFile!!.mkdirs(); createNewFile() }
        LinuxFexHybrid.prepare(layout, "10.0.0.2")
        assertEquals("nameserver 10.0.0.2\n", File(etc, "resolv.conf").readText())
        assertEquals("/usr/lib/x86_64-linux-gnu/libgnoverlay.so\n", File(etc, "ld.so.preload").readText())
    }

    @Test
    fun wineCommitMapsTheProtonBuildCommit() {
        val install = File(container.rootDir, "proton")
        val commit = File(install, "share/wine/build-commit").apply { parentFile!!.mkdirs() }

        assertNull(LinuxFexHybrid.wineCommit(install))
        commit.writeText("efbb3f12cc0123\n")
        assertEquals("4e69a3f34c", LinuxFexHybrid.wineCommit(install))
        commit.writeText(" ABCDEF0123xyz\n")
        assertEquals("abcdef0123", LinuxFexHybrid.wineCommit(install))
        commit.writeText("abcdefg123\n")
        assertNull(LinuxFexHybrid.wineCommit(install))
    }

    @Test
    fun missingFindsTheLoaderMarkAcrossARead() {
        val install = File(container.rootDir, "proton")
        val ntdll = LinuxFexHybrid.nativeNtdll(install).apply { parentFile!!.mkdirs() }
        // The mark straddles the first 64 KiB read.
        ntdll.writeBytes(ByteArray(65536 - 10) + "WINE_HYBRID_X64_LOADER".toByteArray())

        val missing = LinuxFexHybrid.missing(layout, install, true)

        assertTrue(missing.none { it.contains("no hybrid process routing") })
        assertTrue(layout.fexBin.path in missing)
        assertTrue(missing.any { it.endsWith("(x86-64 overlay for a thin prefix)") })
        ntdll.writeBytes(ByteArray(100))
        assertTrue(LinuxFexHybrid.missing(layout, install, false).any { it.contains("no hybrid process routing") })
    }
}
