package app.jalmetra.theme

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * `woff2-source.woff2` was made from `woff2-source.ttf` (four glyphs of DejaVu Sans, one of them a
 * composite and one empty) with its glyf, loca and hmtx tables transformed.
 */
class Woff2DecoderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun resource(name: String): File {
        val bytes = javaClass.getResourceAsStream(name)!!.readBytes()
        return File(tmp.root, name).apply { writeBytes(bytes) }
    }

    // Each table of an SFNT font by tag; head without its checkSumAdjustment, which sums the
    // whole file as it is laid out.
    private fun tables(sfnt: ByteArray): Map<String, List<Byte>> = (0 until Sfnt.u16(sfnt, 4)).associate { i ->
        val record = 12 + 16 * i
        val offset = Sfnt.u32(sfnt, record + 8).toInt()
        val bytes = sfnt.copyOfRange(offset, offset + Sfnt.u32(sfnt, record + 12).toInt())
        val tag = String(sfnt, record, 4, Charsets.ISO_8859_1)
        if (tag == "head") bytes.fill(0, 8, 12)
        tag to bytes.toList()
    }

    @Test
    fun woff2FontLoadsAsTheTablesOfItsSourceAndATruncatedOneIsRefused() {
        val woff2 = resource("woff2-source.woff2")
        val cache = tmp.newFolder("fonts")
        val loadable = ThemeFonts.loadable(woff2.path, cache)!!

        assertEquals(".ttf", loadable.substring(loadable.lastIndexOf('.')))
        assertEquals(tables(resource("woff2-source.ttf").readBytes()), tables(File(loadable).readBytes()))

        val truncated = File(tmp.root, "cut.woff2").apply { writeBytes(woff2.readBytes().copyOf(400)) }
        assertNull(ThemeFonts.loadable(truncated.path, cache))
        // The declared length is kept: the cut shows in the compressed table data.
        val cut = woff2.readBytes().copyOf(400).copyOf(woff2.length().toInt())
        assertNull(Woff2Decoder.decode(cut))
    }
}
