package app.jalmetra.theme

import android.net.Uri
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

/** A theme zip imported through [ThemeManager] colours the active spec while it is enabled. */
@RunWith(RobolectricTestRunner::class)
class ThemeManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun importedThemeSetsTheActiveSpecUntilDisabled() = runBlocking {
        // The app's start (PluviaApp) has called ThemeManager.init.
        val zip = zip(
            tmp.newFile("Blue.zip"),
            "Blue/theme.json" to """{ "name": "Blue", "inject": { "theme.css": ["SP"] } }""",
            "Blue/theme.css" to """
                :root { --gn-background: #102030; --gn-primary: var(--accent); --accent: #36c; }
                .quickaccessmenu_Menu { background: #223344; }
                .gamepaddialog_FieldLabel { color: rgba(238, 238, 238, 1); }
            """,
        )
        val installed = ThemeManager.importZip(Uri.fromFile(zip)).getOrThrow()
        // An import starts disabled.
        assertEquals(ThemeSpec.EMPTY, ThemeManager.activeSpec.value)

        ThemeManager.setEnabled(installed.id, true)
        val spec = ThemeManager.activeSpec.value
        assertEquals(0xFF102030.toInt(), spec.background)
        assertEquals(0xFF3366CC.toInt(), spec.primary)
        // Rules on Steam's classes land on the colour their role stands for.
        assertEquals(0xFF223344.toInt(), spec.surface)
        assertEquals(0xFFEEEEEE.toInt(), spec.text)
        assertEquals(3, ThemeManager.themes.value.single { it.id == installed.id }.appliedRules)

        ThemeManager.setEnabled(installed.id, false)
        assertEquals(ThemeSpec.EMPTY, ThemeManager.activeSpec.value)
    }

    private fun zip(file: File, vararg entries: Pair<String, String>): File {
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, text) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.trimIndent().toByteArray())
                out.closeEntry()
            }
        }
        return file
    }
}
