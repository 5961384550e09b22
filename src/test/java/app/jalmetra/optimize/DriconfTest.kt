package app.jalmetra.optimize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DriconfTest {
    private val user = "<driconf>\n    <device>\n        <application name=\"Mine\" executable=\"game.exe\">\n" +
        "            <option name=\"vblank_mode\" value=\"3\" />\n        </application>\n    </device>\n</driconf>\n"

    @Test
    fun mergesOwnSectionBesideTheUsersAndReadsItBack() {
        val merged = Driconf.merge(user, "game.exe", listOf("vblank_mode" to "0"))
        assertEquals(listOf("vblank_mode" to null), merged.priors)
        assertEquals(mapOf("vblank_mode" to "0"), Driconf.read(merged.text, "game.exe"))
        assertNull(Driconf.read(merged.text, null))
        assertEquals(2, Driconf.applicationCount(merged.text))
        // The user's own section is left byte for byte.
        assertEquals(user, merged.text.replace(Regex("(?s)\\s*<application name=\"JalmeTra.*?</application>"), ""))
    }

    @Test
    fun updatesThenRemovesOwnSection() {
        val first = Driconf.merge("", "game.exe", listOf("vblank_mode" to "0", "mesa_glthread" to "true")).text
        val second = Driconf.merge(first, "game.exe", listOf("vblank_mode" to "1", "mesa_glthread" to null))
        assertEquals(listOf("vblank_mode" to "0", "mesa_glthread" to "true"), second.priors)
        assertEquals(mapOf("vblank_mode" to "1"), Driconf.read(second.text, "game.exe"))
        // With its last option gone the section itself goes.
        val emptied = Driconf.merge(second.text, "game.exe", listOf("vblank_mode" to null)).text
        assertEquals("<driconf>\n    <device>\n    </device>\n</driconf>\n", emptied)
        assertEquals(0, Driconf.applicationCount(emptied))
        // Removals alone never turn a blank file into a skeleton.
        assertEquals("", Driconf.merge("", "game.exe", listOf("vblank_mode" to null)).text)
    }

    @Test(expected = FormatException::class)
    fun refusesTextThatIsNotDriconf() {
        Driconf.merge("<config></config>", null, listOf("a" to "1"))
    }
}
