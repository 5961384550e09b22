package app.jalmetra.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        PrefManager.init(context)
        runBlocking { PrefManager.clearJalmeTraTokens() }
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun guestCheckoutSignInIsPolledUntilApprovedAndStored(): Unit = runBlocking {
        stub.answer(
            "POST", "/api/billing/guest-checkout",
            """{"url":"https://pay.example/c/1","device_code":"dev-77","user_code":"WXYZ",""" +
                """"verification_url":"https://pay.example/device","expires_in":600,"interval":1}""",
        )
        val checkout = AccountApi.createGuestCheckout("basic") as ApiResult.Success
        val start = checkout.data.start
        assertEquals(AccountApi.DeviceStart("dev-77", "WXYZ", "https://pay.example/device", 600, 1), start)

        stub.answer("POST", "/api/auth/device/token", "HTTP 400\n\n{\"error\":\"authorization_pending\"}")
        assertEquals(AccountApi.PollResult.Pending, AccountApi.pollDeviceSignIn(start.deviceCode))
        assertFalse(AccountApi.loadSignedInState())

        stub.answer(
            "POST", "/api/auth/device/token",
            """{"access_token":"access-1","refresh_token":"refresh-1",""" +
                """"account":{"id":"u-1","tier":"none","trial_available":false}}""",
        )
        val signedIn = AccountApi.pollDeviceSignIn(start.deviceCode) as AccountApi.PollResult.SignedIn
        assertEquals(AccountApi.Account("u-1", "none", false), signedIn.account)
        assertEquals(signedIn.account, AccountApi.account.value)

        // A new process reads the stored session back.
        PrefManager.init(context)
        assertTrue(AccountApi.loadSignedInState())
        assertEquals("access-1", PrefManager.jalmeTraAccessToken)
        assertEquals("refresh-1", PrefManager.jalmeTraRefreshToken)
        assertTrue("{\"tier\":\"basic\"}" in stub.log())
        assertTrue("{\"device_code\":\"dev-77\"}" in stub.log())
    }

    @Test
    fun unauthorizedAnswerRefreshesTheTokenOnce(): Unit = runBlocking {
        PrefManager.saveJalmeTraTokens("access-old", "refresh-old")
        stub.answer("GET", "/api/account", "HTTP 401\n\n")
        stub.answer("POST", "/api/auth/refresh", """{"access_token":"access-new","refresh_token":"refresh-new"}""")

        assertEquals(ApiResult.HttpError(401, ""), AccountApi.fetchAccount())

        val log = stub.log()
        assertEquals(1, Regex("POST /api/auth/refresh").findAll(log).count())
        assertTrue("\"refresh_token\":\"refresh-old\"" in log)
        assertTrue(log.indexOf("Bearer access-old") < log.indexOf("Bearer access-new"))
        assertEquals("refresh-new", PrefManager.jalmeTraRefreshToken)
        // A caller still holding the refused token gets the new one without a second refresh.
        assertEquals("access-new", AccountApi.refreshedAccessTokenOrNull("access-old"))
        assertEquals(1, Regex("POST /api/auth/refresh").findAll(stub.log()).count())
    }

    @Test
    fun refusedRefreshTokenEndsTheSession(): Unit = runBlocking {
        PrefManager.saveJalmeTraTokens(null, "refresh-revoked")
        stub.answer("POST", "/api/auth/refresh", "HTTP 401\n\n{\"error\":\"invalid_grant\"}")

        assertEquals(ApiResult.HttpError(401, "not_signed_in"), AccountApi.createPortal())
        assertNull(PrefManager.jalmeTraRefreshToken)
        assertFalse(AccountApi.loadSignedInState())
        assertFalse("/api/billing/portal" in stub.log())
    }
}
