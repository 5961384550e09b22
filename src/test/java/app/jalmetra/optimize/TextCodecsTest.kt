package app.jalmetra.optimize

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class TextCodecsTest {
    private val utf8Bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private val le = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
    private val be = byteArrayOf(0xFE.toByte(), 0xFF.toByte())

    // Decode, edit, encode: the way a lever rewrites an existing file.
    private fun roundTrip(bytes: ByteArray, encoding: String): ByteArray {
        val codec = TextCodecs.codecFor(bytes, encoding)
        val text = TextCodecs.decode(bytes, codec)
        return TextCodecs.encode(IniFormat.apply(text, listOf(FileOp("set", "", "a", "2"))), codec)
    }

    @Test
    fun keepsTheDetectedBomAndEncodingOnWrite() {
        assertArrayEquals(utf8Bom + "a=2\r\n".toByteArray(), roundTrip(utf8Bom + "a=1\r\n".toByteArray(), "default"))
        assertArrayEquals(le + "a=2\r\n".toByteArray(Charsets.UTF_16LE),
            roundTrip(le + "a=1\r\n".toByteArray(Charsets.UTF_16LE), "default"))
        // A forced UTF16 keeps a big-endian file as it is.
        assertArrayEquals(be + "a=2\r\n".toByteArray(Charsets.UTF_16BE),
            roundTrip(be + "a=1\r\n".toByteArray(Charsets.UTF_16BE), "UTF16"))
    }

    @Test
    fun forcedEncodingsAndNewFiles() {
        // Unix-LF names fold CRLF on write; a BOM is kept only when the file had that one.
        assertArrayEquals(utf8Bom + "a=2\n".toByteArray(), roundTrip(utf8Bom + "a=1\r\n".toByteArray(), "UTF8UnixLF"))
        assertArrayEquals("a=2\n".toByteArray(Charsets.UTF_16LE),
            roundTrip("a=1\r\n".toByteArray(Charsets.UTF_16LE), "UTF16UnixLE"))
        assertArrayEquals(le, TextCodecs.forNewFile("UTF16").bom)
        assertEquals(0, TextCodecs.forNewFile("default").bom.size)
    }

    @Test(expected = FormatException::class)
    fun refusesUnknownEncodingNames() {
        TextCodecs.codecFor(ByteArray(0), "latin1")
    }
}
