package app.jalmetra.theme

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Decodes WOFF 1.0 web fonts to SFNT (TTF/OTF).
 *
 * Scope: WOFF 1.0 with plain per-table zlib. WOFF2 (`wOF2`) is a Brotli-compressed
 * format and is refused.
 */
object WoffDecoder {

    private const val WOFF_SIGNATURE = 0x774F4646 // 'wOFF'

    /** True when [sfnt] is a CFF-outline font (OTTO).
     * Magic from the sfnt spec: OTTO 0x4F54544F, TrueType 0x00010000. */
    fun isCff(sfnt: ByteArray): Boolean =
        sfnt.size >= 4 && Sfnt.u32(sfnt, 0) == 0x4F54544FL

    /** Returns SFNT bytes, or null if this isn't an intact, plain (non-WOFF2) WOFF 1.0. */
    fun decode(woff: ByteArray): ByteArray? = try { decodeOrNull(woff) } catch (_: RuntimeException) { null }

    private class Table(val tag: Int, val offset: Int, val compLength: Int, val origLength: Int)

    private fun decodeOrNull(woff: ByteArray): ByteArray? {
        if (woff.size < 44 || Sfnt.u32(woff, 0) != WOFF_SIGNATURE.toLong()) return null
        val flavor = Sfnt.u32(woff, 4).toInt()
        if (!Sfnt.isFlavor(flavor)) return null
        val totalSfnt = Sfnt.u32(woff, 8)          // declared WOFF file length
        val numTables = Sfnt.u16(woff, 12)
        if (Sfnt.u16(woff, 14) != 0) return null   // reserved field must be 0
        if (totalSfnt > woff.size || numTables == 0 || numTables > 4096) return null
        // Directory is 20 bytes/entry and must fit inside the declared length.
        val dirLenL = 44L + 20L * numTables
        if (dirLenL > totalSfnt) return null

        val tables = ArrayList<Table>(numTables)
        var seenTags = HashSet<Int>()
        /**
         * This becomes the output size: a 12-byte header plus 16 bytes per table record, then each
         * table padded to 4 bytes. Two tables of 10 and 8 bytes give 12 + 32 + 12 + 8 = 64.
         */
        var nextOff = 12L + 16L * numTables
        for (i in 0 until numTables) {
            val b = 44 + i * 20
            val tag = Sfnt.u32(woff, b).toInt()
            val off = Sfnt.u32(woff, b + 4)
            val comp = Sfnt.u32(woff, b + 8)
            val orig = Sfnt.u32(woff, b + 12)
            if (!seenTags.add(tag)) return null                 // duplicate tag = malformed
            // Table data may not overlap the WOFF header or directory, or run past the declared
            // length.
            if (off < dirLenL || off + comp > totalSfnt) return null
            // Equal lengths mean the table is stored uncompressed and is copied as is below.
            if (comp > orig || orig > 0x2000000L) return null   // 32 MB/table sanity cap
            nextOff += Sfnt.pad4(orig)
            if (nextOff > 0x2000000L) return null               // 32 MB total cap
            tables.add(Table(tag, off.toInt(), comp.toInt(), orig.toInt()))
        }
        // Table directories are sorted ascending by tag (unsigned).
        tables.sortBy { it.tag.toLong() and 0xFFFFFFFFL }

        val out = ByteArray(nextOff.toInt())
        var w = Sfnt.writeHeader(out, flavor, numTables)

        /**
         * This stays -1 when the font has no 'head' table.
         */
        var headPos = -1
        for ((i, t) in tables.withIndex()) {
            if (t.compLength == t.origLength) {
                System.arraycopy(woff, t.offset, out, w, t.origLength)
            } else {
                if (!inflate(woff, t.offset, t.compLength, out, w, t.origLength)) return null
            }
            if (t.tag == 0x68656164) { // 'head' — patched by Sfnt.finish below
                // Refuse a 'head' too short to be patched.
                if (t.origLength < 12) return null
                headPos = w
            }
            w = Sfnt.record(out, i, t.tag, w, t.origLength)
        }
        Sfnt.finish(out, headPos)
        return out
    }

    /** zlib (RFC 1950) inflate to exact length — WOFF stores each compressed table whole. */
    private fun inflate(src: ByteArray, off: Int, compLen: Int, dst: ByteArray, dstOff: Int, origLen: Int): Boolean {
        val inf = Inflater()
        try {
            inf.setInput(src, off, compLen)
            var written = 0
            while (written < origLen) {
                val n = inf.inflate(dst, dstOff + written, origLen - written)
                // A return of 0 means input ran out or the stream ended. The length check below
                // catches a short result.
                if (n == 0) break
                written += n
            }
            if (written != origLen) return false
            // The stream must end exactly here: no extra output, and a proper end marker.
            if (!inf.finished()) {
                // After exactly origLen bytes, the stream may yield no more output and must then
                // reach its end marker. Otherwise the declared lengths are wrong.
                if (inf.inflate(ByteArray(1)) != 0) return false
                if (!inf.finished()) return false
            }
            return true
        } catch (_: DataFormatException) {
            return false
        } finally {
            inf.end()
        }
    }
}
