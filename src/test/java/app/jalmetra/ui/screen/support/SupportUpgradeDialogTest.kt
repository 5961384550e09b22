package app.jalmetra.ui.screen.support

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.PendingCheckout
import app.jalmetra.api.StubServerHost
import app.jalmetra.billing.Membership
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportUpgradeDialogTest {
    @get:Rule
    val rule = createComposeRule()
    private val stub = StubServerHost()

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun withBillingOffASignedOutPersonGetsTheWebCheckoutAndStaysUnpaid() {
        // Signed out, with no account left in memory by another test.
        runBlocking { AccountApi.loadSignedInState() }
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
        stub.answer(
            "POST", "/api/billing/guest-checkout",
            """{"url":"https://pay.example/c/1","device_code":"dev-9","user_code":"ABCD","verification_url":"https://pay.example/d","expires_in":600,"interval":5}""",
        )
        stub.answer("POST", "/api/auth/device/token", "HTTP 400\n\n{\"error\":\"authorization_pending\"}")
        rule.setContent { PluviaTheme { SupportUpgradeDialog(reason = "no_subscription", onDismiss = {}) } }

        // This install is not from Google Play: the plans are paid on the web.
        rule.onNodeWithText("plans are paid on the web", substring = true).assertExists()
        rule.onNodeWithText("Pro").performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Open checkout page")).fetchSemanticsNodes().isNotEmpty() }

        assertTrue("\"tier\":\"pro\"" in stub.log())
        assertEquals("dev-9", PendingCheckout.latest()?.deviceCode)
        assertFalse(Membership.isMember())
    }
}
