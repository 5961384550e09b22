package app.jalmetra.ui.screen.library

import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.GOGGame
import app.jalmetra.data.StoreGame
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.di.DatabaseModule
import app.jalmetra.ui.component.dialog.ExportFilesDialog
import app.jalmetra.ui.component.dialog.ImportFilesDialog
import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.ContainerManager

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The game page from the library, with a stored GOG game whose store media the stand-in server gives and an EA game with a save backup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryAppScreenTest {
    private val server = StubServerHost()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val save = File(context.filesDir, "tidal/saves/slot1.sav")

    private val library = object : ExternalResource() {
        override fun before() {
            System.setProperty(GogRecommendationsRepository.GOG_URL_PROPERTY, server.url)
            // A kept Steam session: the app starts on the home screen, not on the sign-in screen.
            PrefManager.steamRefreshToken = "kept"
            server.answer(
                "GET", "/products/1207658924",
                """{"id":1207658924,"title":"Heroes Quest","screenshots":[
                    {"formatter_template_url":"https://img.example/a_{formatter}.jpg"},
                    {"formatter_template_url":"https://img.example/b_{formatter}.jpg"}]}""",
            )
            val db = DatabaseModule().provideDatabase(context)
            runBlocking {
                db.gogGameDao().insert(
                    GOGGame(id = "1207658924", title = "Heroes Quest", developer = "Old Studio", releaseDate = "2001-05-01", isInstalled = true),
                )
                // An EA game with a save backup made before a cloud sync, under the negative of its app id as EA keeps it.
                db.storeGameDao().insertAll(listOf(StoreGame(appId = 7, source = "EA", productId = "Origin.OFR.1", title = "Tidal Run")))
                PrefManager.init(context)
                ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
                save.apply { parentFile!!.mkdirs() }.writeText("level 3")
                CloudSaveBackupManager.backup(context, "ea", "-7", listOf(CloudSaveBackupManager.BackupRoot("saves", save.parentFile!!)))
                save.writeText("level 1")
            }
            db.close()
            ContainerManager(ApplicationProvider.getApplicationContext()).createContainer("GOG_1207658924")
        }

        override fun after() {
            System.clearProperty(GogRecommendationsRepository.GOG_URL_PROPERTY)
            server.stop()
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(library).around(compose)

    private fun waitForText(text: String) = compose.waitFor(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pageShowsTheGameAndItsMediaPlaysAndClosesBackToTheLibrary() {
        waitForText("Heroes Quest")
        compose.onAllNodes(hasText("Heroes Quest") and hasClickAction())[0].performClick()
        waitForText("Old Studio • 2001")
        compose.onNodeWithText("GOG").assertExists()
        waitForText("1 / 2")
        compose.onNodeWithContentDescription("Next picture").performClick()
        waitForText("2 / 2")
        compose.onNodeWithContentDescription("Previous picture").performClick()
        waitForText("1 / 2")
        // The launch runs on (and, with no game files here, ends at once): every launched id is kept.
        val launched = mutableListOf<String?>()
        val state = ViewModelProvider(compose.activity)[MainViewModel::class.java].state
        compose.activity.lifecycleScope.launch { state.collect { launched += it.launchedAppId } }
        compose.onNodeWithText("Play").performScrollTo().performClick()
        compose.waitFor(10_000) { "GOG_1207658924" in launched }
        waitForText("Old Studio • 2001")
        compose.onNodeWithContentDescription("Close").performClick()
        waitForText("Recently played")
        compose.onAllNodesWithText("Old Studio • 2001").assertCountEquals(0)
    }

    /** Opens the page's menu entry [label] and waits for [shows] in the dialog it opens. */
    private fun openFromMenu(label: String, shows: String) {
        compose.onNodeWithContentDescription("More for this game").performClick()
        compose.onNodeWithText(label).performClick()
        waitForText(shows)
    }

    @Test
    fun gamesMenuOpensItsDialogsForTheGame() {
        waitForText("Heroes Quest")
        compose.onAllNodes(hasText("Heroes Quest") and hasClickAction())[0].performClick()
        waitForText("Old Studio • 2001")
        openFromMenu("Controller bindings", "Default (Pad A)")
        compose.onAllNodesWithContentDescription("Close").onLast().performClick()
        openFromMenu("Control profiles", "Sections…")
        compose.onAllNodesWithContentDescription("Close").onLast().performClick()
        openFromMenu("Mods", "Mods of Heroes Quest")
    }

    @Test
    fun anExportsMessageShowsOverItsDialogAndALaterOneOnThePageOnceItCloses() {
        val prefix = File(ContainerUtils.getContainer(context, "GOG_1207658924").rootDir, ".wine")
        File(prefix, "drive_c/users/xuser/Documents").apply { mkdirs() }.resolve("save.dat").writeText("level 9")
        waitForText("Heroes Quest")
        compose.onAllNodes(hasText("Heroes Quest") and hasClickAction())[0].performClick()
        waitForText("Old Studio • 2001")
        openFromMenu("Export files", "Documents")
        compose.onNodeWithText("Documents").performClick()
        waitForText("save.dat")
        compose.onNodeWithText("save.dat").performClick()
        compose.onNodeWithText("Export (1)").performScrollTo().performClick()
        val inDialog = hasAnyAncestor(isDialog())
        compose.waitFor(5_000) { compose.onAllNodes(hasText("Exported 1 files", substring = true) and inDialog).fetchSemanticsNodes().isNotEmpty() }
        // Closed while its message shows: the message after it reaches the page.
        compose.onAllNodesWithContentDescription("Close").onLast().performClick()
        compose.onNodeWithText("Play").performScrollTo().performClick()
        waitForText("No executable is set for this game")
        compose.onNode(hasText("No executable is set for this game") and inDialog).assertDoesNotExist()
    }

    @Test
    fun theMenuListsTheGamesSaveBackupsAndRestoresOne() {
        waitForText("Tidal Run")
        compose.onAllNodes(hasText("Tidal Run") and hasClickAction())[0].performClick()
        waitForText("Install")
        compose.onNodeWithContentDescription("More for this game").performScrollTo().performClick()
        compose.onNodeWithText("Restore a save backup").performClick()
        compose.onNodeWithText("Before a cloud sync", substring = true).assertExists()
        compose.onNodeWithText("Restore").performClick()
        compose.onNodeWithText("Restore this backup?").assertExists()
        compose.onAllNodesWithText("Restore").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitFor(5_000) { save.readText() == "level 3" }
    }
}

/** The page's dialogs on their own: the achievements and the container's files. */
@RunWith(RobolectricTestRunner::class)
class GamePageDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    private fun achievement(name: String, unlocked: Boolean, hidden: Boolean) =
        Achievement(name, name, "About $name", "", "", unlocked, if (unlocked) 1_700_000_000L else 0L, hidden)

    @Test
    fun achievementsListEarnedAndOpenOnesAndRevealHiddenOnesOnlyAfterTheConfirm() {
        compose.setContent {
            AchievementsDialog(
                listOf(achievement("First Steps", true, false), achievement("Long Road", false, false), achievement("Secret Ending", false, true)),
            ) {}
        }
        compose.onNodeWithText("First Steps").assertExists()
        compose.onNodeWithText("Long Road").assertExists()
        compose.onAllNodesWithText("Secret Ending").assertCountEquals(0)
        compose.onNodeWithText("1 hidden achievements").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onAllNodesWithText("Secret Ending").assertCountEquals(0)
        compose.onNodeWithText("1 hidden achievements").performClick()
        compose.onAllNodes(hasText("Reveal") and hasClickAction()).fetchSemanticsNodes().size.let { count ->
            compose.onAllNodes(hasText("Reveal") and hasClickAction())[count - 1].performClick()
        }
        compose.onNodeWithText("Secret Ending").assertExists()
    }

    @Test
    fun exportCopiesAChosenContainerFileOutAndImportBringsOneIn() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefix = File(context.filesDir, "container/.wine")
        val documents = File(prefix, "drive_c/users/xuser/Documents").apply { mkdirs() }
        File(documents, "save.dat").writeText("level 9")
        val picked = File(context.cacheDir, "notes.txt").apply { writeText("from the device") }
        // The import checks the free space first; Robolectric reports none unless told.
        ShadowStatFs.registerStats(File(prefix, "drive_c"), 1_000, 1_000, 1_000)
        // The system's document picker answers with the file at once.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, listOf(Uri.fromFile(picked)))
            }
        }
        var exporting by mutableStateOf(true)
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) {
                if (exporting) {
                    ExportFilesDialog(exporting = true, gameName = "Heroes Quest", steamSaveDir = null, winePrefix = prefix.path) {}
                } else {
                    ImportFilesDialog(visible = true, gameName = "Heroes Quest", rootDir = null, winePrefix = prefix.path) {}
                }
            }
        }
        compose.onNodeWithText("Documents").performClick()
        // The folder is read off the main thread.
        compose.waitFor(5_000) { compose.onAllNodesWithText("save.dat").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("save.dat").performClick()
        compose.onNodeWithText("Export (1)").performScrollTo().performClick()
        val exported = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Jalmetra/Heroes Quest/save.dat")
        compose.waitFor(5_000) { exported.isFile }
        assertEquals("level 9", exported.readText())

        exporting = false
        compose.onNodeWithText("Select files").performClick()
        compose.waitFor(5_000) { compose.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("Import files") and hasClickAction()).performScrollTo().performClick()
        val imported = File(prefix, "drive_c/notes.txt")
        compose.waitFor(5_000) { imported.isFile }
        assertEquals("from the device", imported.readText())
    }
}
