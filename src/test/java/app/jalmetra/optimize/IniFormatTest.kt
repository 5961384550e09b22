package app.jalmetra.optimize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class IniFormatTest {
    private val ini = "; tuned\n[Video]\nWidth = 1280 ; px\nVSync=1\n[Audio]\nVol=5"

    private fun set(section: String, key: String, value: String) = FileOp("set", section, key, value)

    @Test
    fun editsValueInPlaceThroughVerifiedApply() {
        val format = ConfigFormats.forName("INI")!!
        assertSame(IniFormat, format)
        val out = ConfigFormats.applyVerified(format, ini, listOf(set("Video", "Width", "1920")))
        assertEquals(ini.replace("1280", "1920"), out)
        assertEquals("1920", format.read(out, set("video", "width", "")))
    }

    @Test
    fun missingKeysAndSectionsAreAddedDeletesDropTheLine() {
        // A missing key lands after the section's last entry, a missing section at the end.
        val out = IniFormat.apply(ini, listOf(set("Video", "Fps", "60"), set("Gfx", "Q", "high")))
        assertEquals("; tuned\n[Video]\nWidth = 1280 ; px\nVSync=1\nFps=60\n[Audio]\nVol=5\n\n[Gfx]\nQ=high", out)
        assertEquals("; tuned\n[Video]\nWidth = 1280 ; px\nVSync=1\n[Audio]",
            ConfigFormats.applyVerified(IniFormat, ini, listOf(FileOp("delete", "Audio", "Vol", null))))
        // No first global once sections exist; values with edge whitespace or line breaks are refused.
        assertFalse(IniFormat.canApply(ini, set("", "Top", "1")))
        assertFalse(IniFormat.canApply(ini, set("Video", "VSync", " 0")))
        assertFalse(IniFormat.canApply(ini, set("Video", "VSync", "0\n[X]")))
    }

    @Test
    fun wildcardSectionEditsEveryBlockButNeverCreates() {
        val text = "[A]\nq=1\n[B]\nq=2\n"
        assertEquals("[A]\nq=3\n[B]\nq=3\n",
            ConfigFormats.applyVerified(IniFormat, text, listOf(set("*", "q", "3"))))
        assertEquals("[A]\n[B]\n", IniFormat.apply(text, listOf(FileOp("delete", "*", "q", null))))
        assertFalse(IniFormat.canApply(text, set("*", "z", "1")))
    }
}
