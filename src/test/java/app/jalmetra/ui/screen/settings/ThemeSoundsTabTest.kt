package app.jalmetra.ui.screen.settings

import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.jalmetra.theme.sound.SoundPackManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeSoundsTabTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private val picked = PickedFiles()

    @Before
    fun onlyThisTestsPacks() = runBlocking {
        setAnimatorScale(0f)
        SoundPackManager.packs.value.forEach { SoundPackManager.delete(it.id) }
    }

    @After
    fun animatorsBack() = setAnimatorScale(1f)

    @Test
    fun importedPackIsListedAndDeletingItRemovesIt() {
        val zip = tmp.newFile("drops.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("Drops/pack.json"))
            out.write("""{ "name": "Drops", "mappings": { "deck_ui_default_activation.wav": "click.wav" } }""".toByteArray())
            out.putNextEntry(ZipEntry("Drops/click.wav"))
            out.write("RIFF".toByteArray())
            out.closeEntry()
        }
        picked.next = Uri.fromFile(zip)
        rule.setContent { picked.Provide { ThemeSoundsTab(onInstall = {}) } }
        rule.onNodeWithText("Import").performClick()
        rule.waitUntil(10_000) { SoundPackManager.packs.value.any { it.name == "Drops" } }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Drops"))

        // The pack's delete button, then the dialog's.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitUntil(10_000) { SoundPackManager.packs.value.isEmpty() }
        rule.onNodeWithText("Drops").assertDoesNotExist()
    }
}
