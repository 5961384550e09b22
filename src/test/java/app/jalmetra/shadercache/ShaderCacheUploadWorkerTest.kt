package app.jalmetra.shadercache

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager

import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.StubServerHost

import com.caltania.container.Container
import com.caltania.container.ContainerManager

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ShaderCacheUploadWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost
    private lateinit var container: Container

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(ShaderCacheApi.BASE_URL_PROPERTY, stub.url)
        stub.answer("POST", "/v1/shadercache/upload/begin", """{"key":"up-1","putUrl":"${stub.url}/blobs/up-1"}""")
        stub.answer("PUT", "/blobs/up-1", "")
        stub.answer("POST", "/v1/shadercache/upload/done", "{}")
        // A validated connection, which the work's network constraint asks for.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        container = ContainerManager(context).createContainer("STEAM_42").apply {
            setDXWrapper("dxvk")
            setDXWrapperConfig("version=2.3.1")
            saveData()
        }
    }

    @After
    fun tearDown() {
        System.clearProperty(ShaderCacheApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    private fun count(text: String) = stub.log().split(text).size - 1

    // Enqueues the upload work as a session's end does and waits until it has run.
    private fun runWorker() {
        ShaderCacheUploadWorker.enqueue(context, "STEAM_42", null)
        val work = WorkManager.getInstance(context)
        val until = System.currentTimeMillis() + 20_000
        while (!work.getWorkInfosForUniqueWork("shader-cache-upload-STEAM_42").get().all { it.state.isFinished } &&
            System.currentTimeMillis() < until
        ) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }

    @Test
    fun aRecordedPoolIsUploadedOnce() {
        File(FossilizeManager.recordDir(container).apply { mkdirs() }, "session.1.foz").writeBytes(FozArchive.HEADER)
        runWorker()
        assertEquals(1, count("POST /v1/shadercache/upload/begin"))
        assertEquals(1, count("PUT /blobs/up-1"))
        assertEquals(1, count("\"game\":\"steam:42\""))

        // The next session's work finds it uploaded.
        runWorker()
        assertEquals(1, count("POST /v1/shadercache/upload/begin"))
    }
}
