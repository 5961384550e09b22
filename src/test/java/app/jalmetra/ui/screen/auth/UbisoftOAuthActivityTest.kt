package app.jalmetra.ui.screen.auth

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.api.StubServerHost
import app.jalmetra.data.StoreGame
import app.jalmetra.enums.SaveLocation
import app.jalmetra.service.SteamService
import app.jalmetra.service.store.StoreLaunchPrep
import app.jalmetra.service.store.UbisoftStoreAdapter
import app.jalmetra.service.ubisoft.UbisoftAuthManager
import app.jalmetra.service.ubisoft.UbisoftHelperArchive
import app.jalmetra.service.ubisoft.UbisoftHelperConfig
import app.jalmetra.service.ubisoft.UbisoftLoginGate
import app.jalmetra.stubserver.StubServer

import com.caltania.container.ContainerManager
import com.github.luben.zstd.ZstdOutputStream

import java.io.File

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UbisoftOAuthActivityTest {
    private val server = StubServerHost()

    /** The helper's `ubihost.properties`, pointing the sessions at the stand-in server. */
    private val helperConfig = """
        ubi.web.login.url=https://connect.example/login?appId={appId}&next={nextUrl}
        ubi.web.app.id=web
        ubi.web.genome.id=genome
        ubi.web.next.url=https://connect.example/ready
        ubi.app.id=app
        ubi.auth.ticket=Ubi_v1 t={ticket}
        ubi.sessions.url=${server.url}/v3/profiles/sessions
        ubi.session.body={}
    """.trimIndent()

    @After
    fun tearDown() {
        System.clearProperty(SteamService.FILES_URL_PROPERTY)
        server.stop()
    }

    /** The next activity that [app] is asked to start, waited for up to ten seconds. */
    private fun startedActivity(app: Application): Intent? {
        var intent: Intent? = null
        repeat(100) {
            if (intent == null) intent = shadowOf(app).nextStartedActivity ?: null.also { Thread.sleep(100) }
        }
        return intent
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theGateSignsInWithTheSessionThatTheLandingPagesStorageHolds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UbisoftHelperArchive.configFile(app.filesDir).apply { parentFile?.mkdirs() }.writeText(helperConfig)
        UbisoftHelperConfig.reset()
        UbisoftAuthManager.logout(app)
        server.answer("POST", "/v3/profiles/sessions", """{"ticket":"t2","sessionId":"s2","nameOnPlatform":"Ubi"}""")

        val signedIn = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { UbisoftLoginGate.ensureSignedIn(app) }
        // The gate checks the stored session on another thread before it starts the activity.
        val intent = startedActivity(app)
        assertEquals(UbisoftOAuthActivity::class.java.name, intent?.component?.className)
        val activity = Robolectric.buildActivity(UbisoftOAuthActivity::class.java, intent).setup()
        val global = WindowManagerGlobal.getInstance()
        val page = global.viewRootNames.flatMap { webViews(global.getRootView(it)) }.single()
        shadowOf(page).webViewClient.onPageFinished(page, "https://connect.example/ready?lang=en")
        shadowOf(Looper.getMainLooper()).idle()
        // The page's storage, as the storage script returns it: a JSON string of its object entries.
        shadowOf(page).lastEvaluatedJavascriptCallback
            .onReceiveValue(JSONObject.quote("""[{"theme":"dark"},{"ticket":"t1","sessionId":"s1","userId":"u1"}]"""))

        assertTrue(runBlocking { withTimeout(20_000) { signedIn.await() } }.isSuccess)
        assertTrue(activity.get().isFinishing)
        // The finished activity is destroyed and the posted work run, so its dialog's window goes with the test.
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.log().contains("Ubi_v1 t=t1"))
        assertEquals("t2", UbisoftAuthManager.load(app)?.ticket)
    }

    @Test
    fun playWithNoSessionFetchesTheHelperBeforeTheSignInPageOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        UbisoftHelperConfig.reset()
        UbisoftAuthManager.logout(app)
        // The file host holds the helper archive; nothing of it is on disk yet.
        val archive = UbisoftHelperArchive.directory(app.filesDir).name + ".tzst"
        File(server.folder, StubServer.fileName("GET", "/$archive")).outputStream().use { out ->
            TarArchiveOutputStream(ZstdOutputStream(out)).use { tar ->
                for ((name, bytes) in listOf("ubihost.exe" to byteArrayOf(0x4d, 0x5a), "ubihost.properties" to helperConfig.toByteArray())) {
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                    tar.write(bytes)
                    tar.closeArchiveEntry()
                }
            }
        }
        System.setProperty(SteamService.FILES_URL_PROPERTY, server.url)
        val container = ContainerManager(app).createContainer("UBISOFT_5")
        val game = StoreGame(appId = 5, source = "UBISOFT", productId = "5", title = "Harbor Tale")

        val prep = GlobalScope.async(Dispatchers.IO) { UbisoftStoreAdapter.prepareLaunch(app, container, game, SaveLocation.None) }
        val intent = startedActivity(app)

        assertEquals(UbisoftOAuthActivity::class.java.name, intent?.component?.className)
        assertTrue(UbisoftHelperArchive.isReady(app.filesDir))
        val activity = Robolectric.buildActivity(UbisoftOAuthActivity::class.java, intent).setup()
        assertFalse(activity.get().isFinishing)
        // Closing the page cancels the sign-in, and the launch with it.
        activity.get().finish()
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(runBlocking { withTimeout(20_000) { prep.await() } } is StoreLaunchPrep.Failed)
    }
}
