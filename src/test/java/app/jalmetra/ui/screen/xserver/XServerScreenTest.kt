package app.jalmetra.ui.screen.xserver

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider

import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XServerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
    fun backLeavesTheGame() {
        installGame("CUSTOM_GAME_8")
        rule.runOnIdle { viewModel().launchApp(rule.activity, "CUSTOM_GAME_8") }
        rule.waitUntil(5_000) { PluviaApp.xEnvironment != null && !shows("Jalmetra") }
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(5_000) { shows("Jalmetra") }
        assertNull(PluviaApp.xEnvironment)
        assertNull(viewModel().state.value.launchedAppId)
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
