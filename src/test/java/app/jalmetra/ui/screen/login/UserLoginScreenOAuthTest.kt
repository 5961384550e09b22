package app.jalmetra.ui.screen.login

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.api.StubServerHost
import app.jalmetra.service.gog.GOGAuthManager
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.ui.util.SnackbarManager

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** GOG's sign-in from the sign-in screen: its page's code exchanged at the stand-in server's token endpoint. */
@RunWith(RobolectricTestRunner::class)
class UserLoginScreenOAuthTest {
    @get:Rule
    val rule = createComposeRule()

    private val server = StubServerHost()
    private val messages = CopyOnWriteArrayList<String>()
    private val collector = GlobalScope.launch(Dispatchers.IO) { SnackbarManager.messages.collect { messages += it } }
    private var signedIn = false

    @Before
    fun setUp() {
        System.setProperty(GOGConstants.URL_PROPERTY, server.url)
        rule.setContent { UserLoginScreen(onSignedIn = { signedIn = true }, onBack = {}) }
    }

    @After
    fun tearDown() {
        collector.cancel()
        System.clearProperty(GOGConstants.URL_PROPERTY)
        server.stop()
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens GOG's sign-in page and has it redirect with [code]; the message shown after. */
    private fun signInToGog(code: String): String {
        messages.clear()
        rule.onNodeWithText("GOG").performClick()
        rule.onNodeWithText("Sign in to GOG").performClick()
        rule.waitForIdle()
        val global = WindowManagerGlobal.getInstance()
        val page = global.viewRootNames.flatMap { webViews(global.getRootView(it)) }.single()
        shadowOf(page).webViewClient.onPageFinished(page, "https://embed.gog.com/on_login_success?origin=client&code=$code")
        rule.waitUntil(20_000) {
            rule.waitForIdle()
            messages.isNotEmpty()
        }
        return messages.first()
    }

    @Test
    fun aGogCodeIsExchangedAndTheAccountStoredWhileARefusedCodeShowsTheError() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        server.answer("GET", "/token", "HTTP 400\n\n{\"error\":\"invalid_grant\"}")
        assertEquals("GOG sign-in failed: HTTP 400", signInToGog("stale"))
        assertFalse(GOGAuthManager.isLoggedIn(context) || signedIn)

        server.answer("GET", "/token", """{"access_token":"at","refresh_token":"rt","user_id":"42","expires_in":3600}""")
        assertEquals("Signed in to GOG", signInToGog("fresh"))
        rule.waitUntil(5_000) { signedIn }
        assertTrue(GOGAuthManager.isLoggedIn(context))
        assertTrue(server.log().contains("code=fresh"))
    }
}
