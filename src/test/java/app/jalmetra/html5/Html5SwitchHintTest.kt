package app.jalmetra.html5

import android.content.Context

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.data.GOGGame
import app.jalmetra.di.DatabaseModule
import app.jalmetra.ui.screen.library.waitFor
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.ContainerManager

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The game page of an installed web game whose container runs Wine offers the switch to the HTML5 runtime. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class Html5SwitchHintTest {
    private val tmp = TemporaryFolder()

    private val game = object : ExternalResource() {
        override fun before() {
            // A kept Steam session: the app starts on the home screen, not on the sign-in screen.
            PrefManager.steamRefreshToken = "kept"
            val folder = tmp.newFolder("game").apply { resolve("index.html").writeText("<p>game</p>") }
            val context = ApplicationProvider.getApplicationContext<Context>()
            ContainerManager(context).createContainer("GOG_1207658924")
            val db = DatabaseModule().provideDatabase(context)
            runBlocking { db.gogGameDao().insert(GOGGame(id = "1207658924", title = "Web Quest", isInstalled = true, installPath = folder.path)) }
            db.close()
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(tmp).around(game).around(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theHintSwitchesTheGamesContainerToTheHtml5Runtime() {
        compose.waitFor { shows("Web Quest") }
        compose.onAllNodes(hasText("Web Quest") and hasClickAction())[0].performClick()
        compose.waitFor { shows("Switch to the HTML5 runtime") }
        compose.onNodeWithText("Switch to the HTML5 runtime").performScrollTo().performClick()
        compose.waitFor { !shows("Switch to the HTML5 runtime") }
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("webview", ContainerUtils.resolveRuntime(context, "GOG_1207658924"))
    }
}
