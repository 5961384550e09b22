package app.jalmetra.ui.screen.downloads

import android.content.Context

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PluviaApp
import app.jalmetra.PluviaApp_HiltComponents
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.ui.model.DownloadsViewModel
import app.jalmetra.ui.theme.PluviaTheme

import java.util.concurrent.CopyOnWriteArrayList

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
class HomeDownloadsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: PluviaApp = ApplicationProvider.getApplicationContext()
    private val context: Context = app

    // What each store download was started with, in order: its game and its live info.
    private val started = ArrayList<Pair<String, DownloadInfo>>()

    private fun queue(gameId: String) = GameDownloadService.registerDownload(context, GameSource.GOG, gameId) {
        DownloadInfo(1, gameId.toInt(), CopyOnWriteArrayList()).also { started.add(gameId to it) }
    }

    @After
    fun tearDown() {
        GameDownloadService.downloads.value.forEach { GameDownloadService.cancelDownload(context, it.key) }
    }

    @Test
    fun pausesResumesAndCancelsADownloadAndClearsTheFinishedOnes() {
        runBlocking {
            app.gogGameDao.insert(GOGGame(id = "100", title = "Gamma Quest"))
            app.gogGameDao.insert(GOGGame(id = "200", title = "Delta Drift"))
        }
        queue("100")
        queue("200")
        val graph = app.generatedComponent() as PluviaApp_HiltComponents.SingletonC
        val viewModel = DownloadsViewModel(context, graph.steamAppDao(), app.epicGameDao, app.gogGameDao, app.amazonGameDao)
        rule.setContent { PluviaTheme { HomeDownloadsScreen(viewModel, onBack = {}, onOpenGame = {}) } }

        // The titles come from the game table off the main thread.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Gamma Quest")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Queued").assertIsDisplayed()

        // Pausing the running download lets the queued one start.
        rule.onAllNodesWithText("Pause")[0].performClick()
        rule.onNodeWithText("Paused").assertIsDisplayed()
        assertFalse(started[0].second.isActive)
        assertEquals("200", started[1].first)

        // Resumed, it waits for the running one; cancelled after a confirmation, that one leaves.
        rule.onNodeWithText("Resume").performClick()
        rule.onNodeWithText("Queued").assertIsDisplayed()
        rule.onAllNodesWithText("Cancel download")[1].performClick()
        rule.onNodeWithText("Cancel download?").assertIsDisplayed()
        rule.onAllNodesWithText("Cancel download").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Delta Drift").assertDoesNotExist()
        assertFalse(started[1].second.isActive)
        assertEquals(listOf("100", "200", "100"), started.map { it.first })
        assertTrue(started[2].second.isActive)

        // The store reports the resumed download done; clearing leaves nothing.
        GameDownloadService.unregisterDownload(context, GameSource.GOG, "100")
        rule.onNodeWithText("Finished").assertIsDisplayed()
        rule.onNodeWithText("Clear finished").performClick()
        rule.onNodeWithText("No downloads").assertIsDisplayed()
    }
}
