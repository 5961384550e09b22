package app.jalmetra.ui.screen.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WineRegistryTextTest {
    // The Game section is stamped with 1700000000000 ms, the time the restore below uses.
    private val hive = """
        |WINE REGISTRY Version 2
        |;; All keys relative to \\User\\S-1-5-21-0-0-0-1000
        |
        |[Software\\Game\\Settings] 1700000000
        |#time=1da1747c66d0000
        |"Quality"=dword:00000002
        |"Blob"=hex:01,02,\
        |  03,04
        |
        |[Software\\Other] 1600000000
        |"Name"="a \"quoted\" C:\\path"
        |""".trimMargin()

    @Test
    fun mergedValuesReadBackAndRestoreGivesBackTheHive() {
        val key = "Software\\Game\\Settings"
        val changes = listOf(
            WineRegistryText.Change("Quality", WineRegistryText.encodeValue("dword", "a")),
            WineRegistryText.Change("Mode", WineRegistryText.encodeValue("string", "fast \"x\"")),
            WineRegistryText.Change("Blob", null),
        )
        val merged = WineRegistryText.merge(hive, key, changes, 1_800_000_000_000L)
        assertTrue(merged.sectionExisted)
        assertEquals(listOf("\"Blob\"=hex:01,02,\\", "  03,04"), merged.priors[2].lines)
        assertNull(merged.priors[1].lines)

        val read = WineRegistryText.read(merged.text, "software\\game\\settings", listOf("quality", "Mode", "Blob"))
        assertEquals("dword:10", WineRegistryText.canonical(read.getValue("quality")))
        assertEquals("sz:fast \"x\"", WineRegistryText.canonical(read.getValue("Mode")))
        assertFalse("Blob" in read)
        assertEquals(hive, WineRegistryText.restore(merged.text, key, true, merged.priors, 1_700_000_000_000L))

        // A key the merge creates goes away again with its values.
        val added = WineRegistryText.merge(hive, "Software\\New", changes.take(1), 1_800_000_000_000L)
        assertFalse(added.sectionExisted)
        assertEquals("dword:0000000a", WineRegistryText.read(added.text, "Software\\New", listOf("Quality"))["Quality"])
        assertEquals(hive, WineRegistryText.restore(added.text, "Software\\New", false, added.priors, 1_800_000_000_000L))

        val other = WineRegistryText.read(hive, "Software\\Other", listOf("Name")).getValue("Name")
        assertEquals("sz:a \"quoted\" C:\\path", WineRegistryText.canonical(other))
    }
}
