package app.jalmetra.ui.screen.settings

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import app.jalmetra.stubserver.StubServer
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption
import app.jalmetra.theme.ThemeStoreClient
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The theme manager's tabs and dialogs, driven as a person would. */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerDialogTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val picked = PickedFiles()

    // With animators off, the sliding fills of switches and sliders stand still, so Compose gets idle.
    @Before
    fun stillFills() = setAnimatorScale(0f)

    @After
    fun removeThemes() = runBlocking {
        setAnimatorScale(1f)
        ThemeManager.themes.value.forEach { ThemeManager.delete(it.id) }
    }

    private fun open() = rule.setContent { picked.Provide { ThemeManagerDialog(onDismiss = {}) } }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000, condition)

    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun zipImportedFromTheInstalledTabIsListedEnabledAndColoursTheApp() {
        open()
        // A zip without a theme is refused with the reason.
        picked.next = Uri.fromFile(zip("notes.zip", "notes/readme.txt" to "hello"))
        tap("Import ZIP")
        waitForText("No theme.json or theme.css in the zip")

        picked.next = Uri.fromFile(zip("Teal.zip", "Teal/theme.json" to THEME_JSON, "Teal/theme.css" to ":root { --gn-background: #123456; }"))
        tap("Import ZIP")
        waitFor { ThemeManager.themes.value.any { it.name == "Teal" && it.enabled } }
        waitForText("Teal")
        assertEquals(0xFF123456.toInt(), ThemeManager.activeSpec.value.background)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun newThemeIsNamedOnAPhoneWideScreen() {
        open()
        tap("New theme")
        rule.onNode(hasSetTextAction()).performTextInput("Mine")
        tap("Create")
        waitFor { ThemeManager.themes.value.any { it.name == "Mine" } }
    }

    @Test
    fun colourSetInThePickerIsSavedToTheTheme() {
        runBlocking { ThemeManager.createCustom("Mine") }
        open()
        tap("Options")
        // The theme's first colour is its background.
        rule.onAllNodesWithText("Change")[0].performScrollTo().performClick()
        // Of hue, saturation, brightness and opacity, brightness down to nothing makes it black.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[2]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        tap("Save")
        waitFor {
            ThemeManager.themes.value.single { it.name == "Mine" }.options
                .filterIsInstance<ThemeOption.Color>().first().argb == 0xFF000000.toInt()
        }
    }

    @Test
    fun storeTabListsTheStoresThemesAndInstallsOne() {
        val server = StubServerHost()
        System.setProperty(ThemeStoreClient.STORE_URL_PROPERTY, server.url)
        try {
            server.answer("GET", "/themes", """{"items":[{"id":"n1","name":"Neon","version":"1.0","download":{"id":"b1","downloadCount":3}}]}""")
            zip("blob", "Neon/theme.json" to THEME_JSON.replace("Teal", "Neon"), "Neon/theme.css" to ":root { --gn-primary: #00ff00; }")
                .copyTo(File(server.folder, StubServer.fileName("GET", "/blobs/b1")))
            open()
            tap("Steam Deck")
            waitForText("Neon")
            tap("Install")
            waitFor { ThemeManager.themes.value.any { it.name == "Neon" } }
        } finally {
            System.clearProperty(ThemeStoreClient.STORE_URL_PROPERTY)
            server.stop()
        }
    }

    @Test
    fun communityShareWithoutSignInAsksForTheSignIn() {
        val server = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, server.url)
        try {
            server.answer("GET", "/api/themes", """{"themes":[],"has_more":false}""")
            runBlocking { ThemeManager.createCustom("Shared") }
            open()
            tap("Community")
            tap("Share")
            tap("Shared")
            waitForText("Sign in to your Jalmetra account to share and report themes.")
        } finally {
            System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
            server.stop()
        }
    }

    private fun zip(name: String, vararg entries: Pair<String, String>): File {
        val file = tmp.newFile(name)
        ZipOutputStream(file.outputStream()).use { out ->
            for ((path, text) in entries) {
                out.putNextEntry(ZipEntry(path))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }

    private companion object {
        const val THEME_JSON = """{ "name": "Teal", "inject": { "theme.css": ["SP"] } }"""
    }
}
