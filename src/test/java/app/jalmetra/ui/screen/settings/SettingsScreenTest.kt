package app.jalmetra.ui.screen.settings

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.sync.FrontendSyncManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val picked = PickedFiles()

    @After
    fun clearSyncFolders() = GameSource.entries.forEach { FrontendSyncManager.changeDirectory(it, "", false) }

    @Test
    fun settingsScreenShowsItsGroupsAndOpensTheThemeManager() {
        rule.setContent { SettingsScreen(onBack = {}) }
        for (group in listOf("Appearance", "Library", "Jalmetra account")) rule.onNodeWithText(group).assertExists()
        rule.onNodeWithText("Themes and sounds").performClick()
        rule.onNodeWithText("Steam Deck").assertExists()
    }

    @Test
    fun frontendSyncFolderIsStoredPerStore() {
        val steam = tmp.newFolder("steam")
        val gog = tmp.newFolder("gog")
        rule.setContent { picked.Provide { FrontendSyncDialog(onDismiss = {}) } }
        picked.next = Uri.fromFile(steam)
        rule.onNodeWithContentDescription("Choose folder for Steam").performClick()
        picked.next = Uri.fromFile(gog)
        rule.onNodeWithContentDescription("Choose folder for GOG").performClick()
        rule.onNodeWithText("OK").performClick()

        assertEquals(steam.path, PrefManager.getFrontendSyncDir(GameSource.STEAM))
        assertEquals(gog.path, PrefManager.getFrontendSyncDir(GameSource.GOG))
        assertEquals("", PrefManager.getFrontendSyncDir(GameSource.EPIC))
    }
}
