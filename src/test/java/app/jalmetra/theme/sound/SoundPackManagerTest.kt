package app.jalmetra.theme.sound

import android.net.Uri
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundPackManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun importedPackBecomesTheActiveSoundPack() = runBlocking {
        // The app's start (PluviaApp) has called SoundPackManager.init.
        val zip = tmp.newFile("rain.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("Rain/pack.json"))
            out.write("""{ "name": "Rain", "mappings": { "deck_ui_default_activation.wav": "click.wav" } }""".toByteArray())
            out.putNextEntry(ZipEntry("Rain/click.wav"))
            out.write("RIFF".toByteArray())
            out.closeEntry()
        }
        val pack = SoundPackManager.importZip(Uri.fromFile(zip)).getOrThrow()

        assertEquals("Rain", pack.name)
        // SteamSounds maps SELECT (deck_ui_default_activation.wav) to the pack's click.wav in its
        // installed folder, and nothing else.
        assertEquals(1, pack.soundCount)
        // The first sound pack claims the sound slot, and UiSounds plays from it.
        assertEquals(pack.id, SoundPackManager.settings.value.activePackId)
        assertEquals(listOf(pack), SoundPackManager.packs.value)
    }
}
