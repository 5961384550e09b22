package app.jalmetra.ui.screen.support

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.api.StubServerHost
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.ContainerManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportChatTest {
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
        System.clearProperty(SupportApi.RELAY_URL_PROPERTY)
        relay.stop()
    }

    private fun show(vararg messages: String) {
        relay.answer("GET", "/api/app/conversations/c-1", """{"id":"c-1","app_id":"CUSTOM_GAME_7","messages":[${messages.joinToString(",")}]}""")
        rule.setContent { PluviaTheme { SupportChat(SupportViewModel(SavedStateHandle(), context), "c-1", {}, {}) } }
    }

    private fun waitFor(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun polledSuggestionIsShownAndTheOutcomeAndAnAnswerArePosted() {
        relay.answer("POST", "/api/app/conversations/c-1/outcome", "{}")
        relay.answer("POST", "/api/app/conversations/c-1/messages", """{"id":"m3","kind":"user","text":"Thanks, it runs now"}""")
        show(
            """{"id":"m1","kind":"user","text":"It crashes at start"}""",
            """{"id":"m2","kind":"agent","text":"Try DXVK.","suggestion":{"summary":"Use DXVK","edits":[{"key":"dxwrapper","value":"dxvk"}]}}""",
        )
        waitFor("Use DXVK")
        rule.onNodeWithText("Suggested settings").assertExists()

        rule.onNodeWithText("It worked").performClick()
        rule.waitUntil(5_000) { "\"worked\":true" in relay.log() }

        rule.onNode(hasText("Write an answer")).performTextInput("Thanks, it runs now")
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil(5_000) { "\"text\":\"Thanks, it runs now\"" in relay.log() }
    }

    @Test
    fun filesRequestUploadsTheListedFiles() {
        val storage = StubServerHost(https = true)
        val transfer = SupportApi.transferClient
        SupportApi.transferClient = storage.trusting(transfer)
        try {
            val home = File(ContainerManager(context).createContainer("CUSTOM_GAME_7").rootDir, ".wine/drive_c/users/xuser")
            File(home, "logs").mkdirs()
            File(home, "logs/game.log").writeText("line one\nline two\n")
            relay.answer("POST", "/api/app/conversations/c-1/files", """{"uploads":[{"path":"logs/game.log","put_url":"${storage.url}/put/r1"}]}""")
            storage.answer("PUT", "/put/r1", "HTTP 200\n\n")
            show("""{"id":"m1","kind":"agent","text":"Please send the log.","files_request":{"v":1,"requestId":"r1","files":[{"path":"logs/game.log","maxBytes":1000}]}}""")
            waitFor("Upload files")

            rule.onNodeWithText("Upload files").performClick()
            waitFor("The files were sent.")
            assertTrue("\"request_id\":\"r1\"" in relay.log())
            assertTrue("line one\nline two" in storage.log())
        } finally {
            SupportApi.transferClient = transfer
            storage.stop()
        }
    }
}
