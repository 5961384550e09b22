package app.jalmetra.optimize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class XmlFormatTest {
    private val xml = "<config>\n  <item name=\"fps\" value=\"30\" />\n  <gfx id=\"main\" quality=\"low\" shadows=\"on\" />\n</config>\n"

    private fun set(key: String, value: String) = FileOp("set", "", key, value)

    @Test
    fun editsAttributesByIdentifiedPath() {
        val format = ConfigFormats.forName("xml")!!
        assertSame(XmlFormat, format)
        val out = ConfigFormats.applyVerified(format, xml,
            listOf(set("config/gfx[main]@quality", "high"), set("config/item[fps]", "60")))
        assertEquals(xml.replace("low", "high").replace("30", "60"), out)
        assertEquals("high", format.read(out, set("config/gfx[main]@quality", "")))
    }

    @Test
    fun addsAndDeletesAttributesRefusesMarkup() {
        val added = ConfigFormats.applyVerified(XmlFormat, xml, listOf(set("config/gfx[main]@aa", "4")))
        assertEquals(xml.replace("on\"", "on\" aa=\"4\""), added)
        val delete = FileOp("delete", "", "config/gfx[main]@aa", null)
        assertEquals(xml, ConfigFormats.applyVerified(XmlFormat, added, listOf(delete)))
        // Left with one other attribute, quality would move to the element's own entry.
        assertFalse(XmlFormat.canApply(xml, delete.copy(key = "config/gfx[main]@shadows")))
        assertFalse(XmlFormat.canApply(xml, set("config/gfx[main]@quality", "<b>")))
        assertFalse(XmlFormat.canApply(xml, set("config/gfx[main]@quality", "a & b")))
    }

    @Test
    fun attributesOfAMissingElementAreOnlyWrittenTogether() {
        // Alone, one attribute on a new identified element would read as the element's own value.
        val w = set("config/item[res]@w", "1920")
        val h = set("config/item[res]@h", "1080")
        assertTrue(ConfigFormats.writableOps(XmlFormat, xml, listOf(w)).isEmpty())
        val both = ConfigFormats.writableOps(XmlFormat, xml, listOf(w, h))
        assertEquals(2, both.size)
        assertEquals(xml.replace("/>\n</", "/>\n  <item name=\"res\" w=\"1920\" h=\"1080\" />\n</"),
            ConfigFormats.applyVerified(XmlFormat, xml, both))
    }

    @Test
    fun elementTextFollowedByACommentIsSetAndTheCommentKept() {
        val text = "<config>\n  <item name=\"fps\">60<!-- cap --></item>\n</config>\n"

        val out = ConfigFormats.applyVerified(XmlFormat, text, listOf(set("config/item[fps]", "30")))

        assertEquals(text.replace(">60<", ">30<"), out)
    }
}
