package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.api.StubServerHost
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.support.SupportChat
import app.jalmetra.ui.screen.support.SupportReportSubmitter
import app.jalmetra.ui.screen.support.SupportSession
import app.jalmetra.ui.screen.support.SupportViewModel
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.DebugReportUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugReportDialogTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val relay = StubServerHost()

    @Before
    fun setUp() {
        System.setProperty(SupportApi.RELAY_URL_PROPERTY, relay.url)
        runBlocking { PrefManager.saveJalmeTraTokens("access-1", "refresh-1") }
    }

    @After
    fun tearDown() {
        runBlocking { PrefManager.clearJalmeTraTokens() }
        PrefManager.discordRelayToken = ""
        System.clearProperty(SupportApi.RELAY_URL_PROPERTY)
        relay.stop()
    }

    // The game's page opens the dialog on a new report of its last debug run; the support route
    // shows the chat. Snackbar messages are written on the page.
    private fun sendReport(issue: String) {
        DebugReportUtils.wineLogFile(context, "CUSTOM_GAME_7").apply { parentFile?.mkdirs() }.writeText("err:module:load failed\n")
        val dir = DebugReportUtils.createReport(context, "CUSTOM_GAME_7", "Game")!!
        val state = mutableStateOf(DebugReportDialogState(appId = "CUSTOM_GAME_7", reportDir = dir.path, isExporting = true))
        rule.setContent {
            PluviaTheme {
                val nav = rememberNavController()
                val shown = remember { mutableStateOf("") }
                LaunchedEffect(Unit) { SnackbarManager.messages.collect { shown.value = it } }
                NavHost(nav, "home") {
                    composable("home") {
                        Text(shown.value)
                        DebugReportDialog(state, nav)
                    }
                    composable(PluviaScreen.Support.route) {
                        SupportChat(remember { SupportViewModel(SavedStateHandle(), context) }, remember { SupportSession.open()!! }, {}, {})
                    }
                }
            }
        }
        rule.onNode(hasText("What went wrong?")).performTextInput(issue)
        rule.onNodeWithText("Send report").performClick()
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun sentReportPostsItsTextAndFilesAndOpensTheChat() {
        relay.answer("POST", "/api/app/reports", """{"conversation_id":"c-1"}""")
        relay.answer("GET", "/api/app/conversations/c-1", """{"id":"c-1","messages":[{"id":"m1","kind":"agent","text":"We are on it."}]}""")
        sendReport("Black screen after the logo")

        waitFor("We are on it.")
        val log = relay.log()
        assertTrue("Black screen after the logo" in log)
        assertTrue("err:module:load failed" in log)
    }

    @Test
    fun limitReachedShowsTheLimitPrompt() {
        relay.answer("POST", "/api/app/reports", "HTTP 429\n\n{\"error\":\"fair_use\"}")
        sendReport("Stutters")

        waitFor(SupportReportSubmitter.limitReachedText(context))
        rule.onNodeWithText("Send report").assertExists()
    }

    @Test
    fun relaySubmitShowsTheThreadUrl() {
        // The support API takes no reports here; a linked Discord account sends it to the relay.
        PrefManager.discordRelayToken = "relay-1"
        relay.answer("POST", "/api/app/debug-reports", """{"thread_url":"https://discord.example/t/42"}""")
        sendReport("Crash on load")

        waitFor("https://discord.example/t/42")
        assertTrue("Bearer relay-1" in relay.log())
    }
}
