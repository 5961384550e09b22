package app.jalmetra.ui.component.dialog

import android.content.Context

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PrefManager
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.CloudSaveBackupManager

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class SaveBackupRestoreDialogTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aBackupIsMadeListedAndRestored() {
        PrefManager.init(context)
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val saves = File(context.filesDir, "game/saves").apply { mkdirs() }
        val save = File(saves, "slot1.sav").apply { writeText("level 3") }
        val made = runBlocking {
            CloudSaveBackupManager.backup(context, "ea", "42", listOf(CloudSaveBackupManager.BackupRoot("saves", saves)))
        }
        assertTrue(made)
        save.writeText("level 1")
        val backups = CloudSaveBackupManager.listBackups(context, "ea", "42")
        var restored: Boolean? = null
        rule.setContent {
            PluviaTheme {
                SaveBackupRestoreDialog(
                    backups = backups,
                    onRestore = { backup -> restored = runBlocking { CloudSaveBackupManager.restore(context, backup) } },
                    onDismiss = {},
                )
            }
        }

        rule.onNodeWithText("Before a cloud sync", substring = true).assertExists()
        rule.onNodeWithText("Restore").performClick()
        rule.onNodeWithText("Restore this backup?").assertExists()
        rule.onAllNodesWithText("Restore").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

        assertEquals(true, restored)
        assertEquals("level 3", save.readText())
    }
}
