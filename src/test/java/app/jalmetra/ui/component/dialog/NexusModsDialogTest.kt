package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.LocalModImporter
import app.jalmetra.mods.checkLocalImportStorage
import app.jalmetra.ui.theme.PluviaTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mods manager of a game: a picked archive imported, placed automatically and found in the game's folder. */
@RunWith(RobolectricTestRunner::class)
class NexusModsDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pickedArchiveIsImportedPlacedAndAppearsInTheGameFolder() {
        val item = LibraryItem("STEAM_570", "Some Game")
        val game = tmp.newFolder("game")
        val zip = tmp.newFile("Better Rocks.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            listOf("textures/rock.dds", "meshes/rock.nif").forEach { out.putNextEntry(ZipEntry(it)); out.write("rock".toByteArray()) }
        }
        // What the archive picker hands the dialog.
        val selection = runBlocking { LocalModImporter.inspectArchive(context, Uri.fromFile(zip)) }
        val preflight = checkLocalImportStorage(context, item.appId, true, selection.sizeBytes)
        LocalModImportSelections.pendingState(item.appId).value =
            PendingLocalModImport(selection, null, "Better Rocks", "", preflight.estimatedRequiredBytes, preflight.availableBytes)

        rule.setContent { PluviaTheme { NexusModsDialog(item, onDismissRequest = {}, gameRootDir = game, winePrefix = "") } }
        rule.onNodeWithText("Import this mod").performScrollTo().performClick()
        waitFor("Imported Better Rocks")
        rule.onNodeWithText("Place files").performScrollTo().performClick()
        waitFor("Into the game folder")
        rule.onNodeWithText("Apply").performScrollTo().performClick()
        rule.waitUntil(20_000) { File(game, "textures/rock.dds").exists() }

        assertEquals("rock", File(game, "textures/rock.dds").readText())
        rule.onNodeWithText("Mods").performClick()
        waitFor("APPLIED")
    }
}
