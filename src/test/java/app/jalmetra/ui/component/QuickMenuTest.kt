package app.jalmetra.ui.component

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider

import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.display.ShadowJalmeTraDrm
import app.jalmetra.events.AndroidEvent
import app.jalmetra.ui.model.MainViewModel

import com.caltania.container.ContainerManager

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuickMenuTest {
    // A kept Steam session: the app starts on the home screen, not on the sign-in screen.
    private val keptSession = object : ExternalResource() {
        override fun before() {
            PrefManager.steamRefreshToken = "kept"
            // The stand-in keeps the gamescope commands of the whole run; each test reads its own.
            ShadowJalmeTraDrm.commands.clear()
        }
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(keptSession).around(rule)

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun back() = rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun launch(appId: String) {
        val gameDir = File(rule.activity.filesDir, "games/$appId").apply { mkdirs() }
        File(gameDir, "Game.exe").writeText("MZ")
        ContainerManager(rule.activity).createContainer(appId).apply {
            drives = "A:${gameDir.path}"
            executablePath = "Game.exe"
            saveData()
        }
        rule.runOnIdle { ViewModelProvider(rule.activity)[MainViewModel::class.java].launchApp(rule.activity, appId) }
        rule.waitUntil(5_000) { PluviaApp.xEnvironment != null && !shows("Jalmetra") }
        // The session ends its start on a worker thread; back opens the menu once it has.
        Thread.sleep(500)
    }

    @Test
    fun theMenuOpensWithItsTabsAndKeepsAGamescopeChangeQueuedUntilTheSessionApplies() {
        launch("CUSTOM_GAME_20")
        back()
        rule.waitUntil(5_000) { shows("Exit game") }
        listOf("HUD", "Power", "Display", "Controller", "Tools").forEach { assertTrue(it, shows(it)) }

        rule.onNodeWithText("Display").performClick()
        // A tick is tapped at its label (the slider's row merges its labels into one node).
        rule.onNodeWithText("FSR", useUnmergedTree = true).performTouchInput { click() }
        rule.waitForIdle()
        val container = ContainerManager(rule.activity).getContainerById("CUSTOM_GAME_20")
        assertEquals("fsr", container.getExtra("gamescopeScalingFilter", ""))
        // The compositor hasn't shown the game yet: the filter waits.
        assertFalse(ShadowJalmeTraDrm.commands.contains("scaling_filter fsr"))
        PluviaApp.events.emit(AndroidEvent.GamescopeGameContent)
        assertTrue(ShadowJalmeTraDrm.commands.contains("scaling_filter fsr"))

        // Closed and opened again, the tab shows the kept filter.
        back()
        rule.waitUntil(5_000) { !shows("Exit game") }
        back()
        rule.waitUntil(5_000) { shows("Exit game") }
        assertTrue(shows("Sharpness"))

        rule.onNodeWithText("Exit game").performClick()
        rule.waitUntil(5_000) { shows("Jalmetra") }
    }

    @Test
    fun theControllerTabOpensTheGamesControlDialogs() {
        launch("CUSTOM_GAME_21")
        back()
        rule.waitUntil(5_000) { shows("Exit game") }
        rule.onNodeWithText("Controller").performClick()

        rule.onNodeWithText("Controller bindings").performClick()
        rule.waitUntil(5_000) { shows("Default (Pad A)") }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(5_000) { !shows("Default (Pad A)") }

        rule.onNodeWithText("Control profiles").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Sections…").fetchSemanticsNodes().isNotEmpty() }
    }
}
