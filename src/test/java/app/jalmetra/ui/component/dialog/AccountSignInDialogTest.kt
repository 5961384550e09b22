package app.jalmetra.ui.component.dialog

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import app.jalmetra.PrefManager
import app.jalmetra.resumeOnMainThread
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import app.jalmetra.ui.screen.library.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSignInDialogTest {
    @get:Rule
    val rule = createComposeRule().apply { resumeOnMainThread() }

    private val server = StubServerHost()

    @After
    fun signOut() = runBlocking {
        AccountApi.signOut()
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        server.stop()
    }

    @Test
    fun pollsTheServerUntilTheCodeIsApproved() {
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, server.url)
        server.answer(
            "POST", "/api/auth/device/start",
            """{"device_code":"dev-1","user_code":"ABCD","verification_url":"https://account.example/link","expires_in":60,"interval":1}""",
        )
        server.answer("POST", "/api/auth/device/token", "HTTP 400\n\n{\"error\":\"authorization_pending\"}")
        var approved = false
        rule.setContent {
            AccountSignInDialog(visible = true, onDismiss = { approved = true }, onCancel = {}, message = {}, title = { Text("Sign in") })
        }
        // The page with the code shows while the app waits for the approval.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("https://account.example/link?code=ABCD").fetchSemanticsNodes().isNotEmpty() }
        // The dialog's coroutine goes on in the main thread's queue, as on a device, which each wait runs.
        rule.waitFor(10_000) { "{\"device_code\":\"dev-1\"}" in server.log() }
        assertFalse(approved)

        server.answer("POST", "/api/auth/device/token", """{"access_token":"access-1","refresh_token":"refresh-1"}""")
        rule.waitFor(10_000) { approved }
        // The signed-in state follows the store, which its own coroutine reads after the save.
        rule.waitFor(10_000) { PrefManager.jalmeTraSignedIn.value }
    }
}
