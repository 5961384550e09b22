package app.jalmetra.service.amazon

import android.content.Context

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PluviaApp
import app.jalmetra.api.StubServerHost

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Amazon against the stand-in server: device registration and library sync. */
@RunWith(RobolectricTestRunner::class)
class AmazonServiceTest {
    private val app: PluviaApp = ApplicationProvider.getApplicationContext()
    private val context: Context = app
    private lateinit var stub: StubServerHost
    private lateinit var service: AmazonService

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(AmazonAuthManager.URL_PROPERTY, stub.url)
        service = Robolectric.buildService(AmazonService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.onDestroy()
        System.clearProperty(AmazonAuthManager.URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun libraryAnswerFillsTheGameTable(): Unit = runBlocking {
        stub.answer(
            "POST", "/auth/register",
            """{"response":{"success":{"tokens":{"bearer":{"access_token":"amz-at","refresh_token":"amz-rt","expires_in":3600}}}}}""",
        )
        AmazonAuthManager.loginUrl(context)
        val credentials = AmazonAuthManager.authenticateWithCode(context, "code-1").getOrThrow()
        stub.answer(
            "POST", "/api/distribution/entitlements",
            """{"entitlements":[{"id":"ent-1","product":{"id":"prod-1","title":"Harbor Lights","sku":"HL-1",
               "productDetail":{"iconUrl":"https://img/hl.png","details":{"developer":"Dockside"}}}}]}""",
        )

        assertEquals(1, AmazonService.refreshLibrary().getOrThrow())

        val game = app.amazonGameDao.getAllAsList().single()
        assertEquals("Harbor Lights", game.title)
        assertEquals("ent-1", game.entitlementId)
        assertEquals("Dockside", game.developer)
        assertEquals(game, AmazonService.getAmazonGameByAppId(game.appId))
        // The device registered with the serial its sign-in page was opened for.
        assertTrue(stub.log().contains(credentials.deviceSerial))
        assertTrue(stub.log().contains("x-amzn-token: amz-at", ignoreCase = true))
    }
}
