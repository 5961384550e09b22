package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils
import com.caltania.container.ContainerManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommunityConfigsDialogTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun aFailedFetchOffersRetryAndAnAppliedConfigLandsInTheContainer() {
        ContainerManager(context).createContainer("STEAM_7")
        stub.answer("GET", "/api/community/game", """{"id":7,"name":"Game","devices":[]}""")
        stub.answer("GET", "/api/community/configs", "HTTP 503\n\n")
        rule.setContent { PluviaTheme { CommunityConfigsDialog("STEAM_7", "Game", onDismissRequest = {}) } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Could not load the community configs").assertExists()

        stub.answer(
            "GET", "/api/community/configs",
            """{"runs":[{"id":1,"rating":5,"avg_fps":58.4,"notes":"Smooth","device":{"model":"Phone X","gpu":"Adreno 740"},""" +
                """"config":{"dxwrapper":"dxvk-2.3","envVars":"DXVK_HUD=fps","execArgs":"-dx11"}}],"total":1,"page":1,"has_more":false}""",
        )
        rule.onNodeWithText("Retry").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Phone X · Adreno 740").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("58 fps · Rated 5/5").assertExists()
        rule.onAllNodesWithText("Phone X · Adreno 740").onLast().performClick()
        rule.onNodeWithText("Apply").performClick()

        rule.waitUntil(10_000) { ContainerUtils.getContainer(context, "STEAM_7").dxWrapper == "dxvk-2.3" }
        val container = ContainerUtils.getContainer(context, "STEAM_7")
        assertTrue("DXVK_HUD=fps" in container.envVars)
        assertEquals("-dx11", container.getExtra("execArgs"))
    }
}
