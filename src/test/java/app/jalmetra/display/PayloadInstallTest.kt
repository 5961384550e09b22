package app.jalmetra.display

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.api.StubServerHost
import app.jalmetra.neuralscale.NeuralScalePayload
import app.jalmetra.neuralscale.NeuralscaleSettings
import app.jalmetra.service.SteamService
import app.jalmetra.stubserver.StubServer
import com.github.luben.zstd.ZstdOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The payload archives come from the file host and land where the session and the quick menu look. */
@RunWith(RobolectricTestRunner::class)
class PayloadInstallTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val host = StubServerHost()

    @After
    fun tearDown() {
        System.clearProperty(SteamService.FILES_URL_PROPERTY)
        host.stop()
    }

    private fun serve(name: String, vararg files: String) {
        File(host.folder, StubServer.fileName("GET", "/$name")).outputStream().use { out ->
            TarArchiveOutputStream(ZstdOutputStream(out)).use { tar ->
                for (path in files) {
                    tar.putArchiveEntry(TarArchiveEntry(path).apply { size = 1 })
                    tar.write(1)
                    tar.closeArchiveEntry()
                }
            }
        }
        System.setProperty(SteamService.FILES_URL_PROPERTY, host.url)
    }

    @Test
    fun gamescopePayloadIsFetchedIntoTheCompositorsFolder() = runBlocking {
        serve("gamescope-jalmetra-20261205.1.tzst", "bin/gamescope")
        val dir = GamescopePayload.ensure(context) {}
        assertEquals(GamescopeSettings.gamescopeDir(context.filesDir), dir)
        assertTrue(File(dir, "bin/gamescope").isFile)
        assertTrue(GamescopePayload.isReady(context.filesDir))
    }

    @Test
    fun neuralScalePayloadOffersItsQuickMenuTab() = runBlocking {
        serve("neuralscale-20261205.3.tzst", "dll/nvngx.dll", "layer/libVkLayer_gamescope_npu.so")
        NeuralScalePayload.ensure(context)
        assertNotNull(NeuralscaleSettings.layer(context.filesDir))
        assertTrue(NeuralScalePayload.ready.value)
    }
}
