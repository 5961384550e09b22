package app.jalmetra.ui.screen.xserver

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider

import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.utils.GuestOutputTail

import com.caltania.container.ContainerManager
import com.caltania.xenvironment.components.BionicProgramLauncherComponent

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XServerScreenTest {
    // A kept Steam session: the app starts on the home screen, not on the sign-in screen.
    private val keptSession = object : ExternalResource() {
        override fun before() {
            PrefManager.steamRefreshToken = "kept"
        }
    }

    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(keptSession).around(rule)

    private fun viewModel(): MainViewModel = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // An installed game as the app keeps it: its folder on drive A of its container.
    private fun installGame(appId: String): File {
        val gameDir = File(rule.activity.filesDir, "games/$appId").apply { mkdirs() }
        File(gameDir, "Game.exe").writeText("MZ")
        ContainerManager(rule.activity).createContainer(appId).apply {
            drives = "A:${gameDir.path}"
            executablePath = "Game.exe"
            saveData()
        }
        return gameDir
    }

    @Test
    fun launchShowsTheGameAndItsEndReturnsHomeWithTheRunRecorded() {
        installGame("CUSTOM_GAME_7")
        rule.runOnIdle { viewModel().launchApp(rule.activity, "CUSTOM_GAME_7") }
        rule.waitUntil(5_000) { PluviaApp.xEnvironment != null }
        rule.waitUntil(5_000) { !viewModel().state.value.showBootingSplash && !shows("Jalmetra") }

        // The game's program ends by itself.
        rule.runOnIdle { PluviaApp.xEnvironment!!.getComponent(BionicProgramLauncherComponent::class.java).stop() }
        rule.waitUntil(5_000) { shows("Jalmetra") }
        assertNull(viewModel().state.value.launchedAppId)
        assertNull(PluviaApp.xEnvironment)
        val runs = File(ContainerManager(rule.activity).getContainerById("CUSTOM_GAME_7").rootDir, ".jalmetra/runs").listFiles()!!
        val run = JSONObject(runs.single().readText())
        assertEquals("processes_exited", run.getString("exit_reason"))
        assertEquals("Game.exe", run.getString("main_window_class"))
    }

    @Test
    fun aCrashShowsItsFingerprintInTheCrashLog() {
        installGame("CUSTOM_GAME_10")
        rule.runOnIdle { viewModel().launchApp(rule.activity, "CUSTOM_GAME_10") }
        rule.waitUntil(5_000) { PluviaApp.xEnvironment != null }
        GuestOutputTail.append("wine: Unhandled page fault on read access to 0000000000000000 at address 0000000140001234 (thread 0024)")
        rule.runOnIdle { PluviaApp.xEnvironment!!.getComponent(BionicProgramLauncherComponent::class.java).stop() }

        rule.waitUntil(5_000) { shows("CUSTOM_GAME_10-crash-") }
        assertTrue(shows("\"code\":\"c0000005\""))
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { shows("Jalmetra") }
    }

    @Test
    fun aGameWithAntiCheatAsksFirstAndMayRunWithoutIt() {
        installGame("CUSTOM_GAME_11")
        ContainerManager(rule.activity).getContainerById("CUSTOM_GAME_11").apply {
            isAnticheatEnabled = true
            saveData()
        }
        rule.runOnIdle { viewModel().launchApp(rule.activity, "CUSTOM_GAME_11") }
        rule.waitUntil(5_000) { shows("Anti-cheat detected") }
        assertNull(PluviaApp.xEnvironment)
        // Without anti-cheat the engine's anti-cheat split, which this Wine build lacks, is not asked for.
        rule.onNodeWithText("Play without anti-cheat").performClick()
        rule.waitUntil(5_000) { PluviaApp.xEnvironment != null && !shows("Anti-cheat detected") }
    }

    @Test
    fun aGameWithNoExecutableIsReportedAndLeftAtOnce() {
        ContainerManager(rule.activity).createContainer("CUSTOM_GAME_9")
        rule.runOnIdle { viewModel().launchApp(rule.activity, "CUSTOM_GAME_9") }
        rule.waitUntil(5_000) { shows("No executable is set for this game") }
        assertFalse(viewModel().state.value.showBootingSplash)
        assertNull(PluviaApp.xEnvironment)
    }
}
