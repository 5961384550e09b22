package app.jalmetra.utils

import android.content.Context

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PrefManager
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost

import com.caltania.container.Container
import com.caltania.container.ContainerManager

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FexCodeMapsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost
    private lateinit var container: Container

    @Before
    fun setUp() {
        PrefManager.init(context)
        PrefManager.fexCodeMapUploadEnabled = true
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
        stub.answer("POST", "/api/code-maps", """{"id":1,"key":"maps/1"}""")
        // An Arm64EC Wine and a FEX pack with its offline compiler: the launches record code maps.
        File(context.filesDir, "contents/fexcore-2508/system32").apply { mkdirs() }
            .resolve("FEXOfflineCompiler64.exe").writeText("MZ")
        container = ContainerManager(context).createContainer("STEAM_42").apply {
            wineVersion = "proton-9.0-arm64ec"
            fexCoreVersion = "2508"
            saveData()
        }
    }

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    // A session's map as FEX writes it: the main executable's record, then one entry a block.
    private fun writeMap(name: String, vararg offsets: Int) {
        val buffer = ByteBuffer.allocate(20 + 12 * offsets.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putLong(-1L).putInt(-17).putLong(0x51L)
        for (offset in offsets) buffer.putLong(0x51L).putInt(offset)
        File(FexCodeMaps.codeMapDir(container).apply { mkdirs() }, name).writeBytes(buffer.array())
    }

    private fun uploads(): List<String> = Regex("\"entries\":(\\d+)").findAll(stub.log()).map { it.groupValues[1] }.toList()

    @Test
    fun aSecondSessionUploadsOnlyTheBlocksNotSentBefore() {
        writeMap("game-1.bin", 0x10, 0x20)
        FexCodeMaps.uploadAfterSession(context, container, "STEAM_42", 60)
        assertEquals(listOf("2"), uploads())
        assertFalse(File(FexCodeMaps.codeMapDir(container), "game-1.bin").exists())

        writeMap("game-2.bin", 0x10, 0x20, 0x30)
        FexCodeMaps.uploadAfterSession(context, container, "STEAM_42", 60)
        assertEquals(listOf("2", "1"), uploads())

        // A map with nothing new is dropped without an upload.
        writeMap("game-3.bin", 0x20, 0x30)
        FexCodeMaps.uploadAfterSession(context, container, "STEAM_42", 60)
        assertEquals(listOf("2", "1"), uploads())
    }
}
