package app.jalmetra.theme

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.brotli.dec.BrotliInputStream

/**
 * Decodes WOFF2 web fonts (`wOF2`) to SFNT (TTF/OTF): reads the header and table directory,
 * Brotli-decompresses the table data and rebuilds the transformed `glyf`/`loca` and `hmtx` tables.
 * Font collections (`ttcf`) are refused, as the font loader takes single fonts.
 */
object Woff2Decoder {

    private const val WOFF2_SIGNATURE = 0x774F4632L // 'wOF2'
    private const val TAG_GLYF = 0x676C7966
    private const val TAG_LOCA = 0x6C6F6361
    private const val TAG_HMTX = 0x686D7478
    private const val TAG_HHEA = 0x68686561
    private const val TAG_HEAD = 0x68656164
    private const val MAX_SIZE = 32 shl 20

    // The tags that a directory entry names by index (flags bits 0-5); 63 means a tag follows.
    private val KNOWN_TAGS = ("cmap head hhea hmtx maxp name OS/2 post cvt  fpgm glyf loca prep CFF  VORG EBDT " +
        "EBLC gasp hdmx kern LTSH PCLT VDMX vhea vmtx BASE GDEF GPOS GSUB EBSC JSTF MATH CBDT CBLC COLR CPAL " +
        "SVG  sbix acnt avar bdat bloc bsln cvar fdsc feat fmtx fvar gvar hsty just lcar mort morx opbd prop " +
        "trak Zapf Silf Glat Gloc Feat Sill").chunked(5).map { tag -> tag.take(4).fold(0) { acc, c -> (acc shl 8) or c.code } }

    /** SFNT bytes of [woff2], or null when it isn't an intact WOFF2 single font. */
    fun decode(woff2: ByteArray): ByteArray? = try {
        decodeOrNull(woff2)
    } catch (_: RuntimeException) {
        null
    } catch (_: IOException) {
        null
    }

    private class Entry(val tag: Int, val version: Int, val origLength: Int, val transformLength: Int?)

    /** A cursor over big-endian data; reading past [end] throws. */
    private class Reader(val data: ByteArray, var pos: Int = 0, val end: Int = data.size) {
        fun u8(): Int {
            if (pos >= end) throw IndexOutOfBoundsException("past the end")
            return data[pos++].toInt() and 0xFF
        }
        fun u16(): Int = (u8() shl 8) or u8()
        fun s16(): Int = u16().toShort().toInt()
        fun u32(): Long = (u16().toLong() shl 16) or u16().toLong()
        fun bytes(n: Int): ByteArray {
            if (n < 0 || n > end - pos) throw IndexOutOfBoundsException("past the end")
            return data.copyOfRange(pos, pos + n).also { pos += n }
        }

        // UIntBase128: up to five bytes of seven bits, no leading zero byte, no overflow.
        fun base128(): Int {
            var value = 0L
            for (i in 0 until 5) {
                val b = u8()
                if (i == 0 && b == 0x80) throw IllegalStateException("leading zero")
                value = (value shl 7) or (b and 0x7F).toLong()
                if (value > 0xFFFFFFFFL) throw IllegalStateException("overflow")
                if (b and 0x80 == 0) return Math.toIntExact(value)
            }
            throw IllegalStateException("too long")
        }

        // 255UInt16: a byte below 253 is the value; 253 is followed by a 16-bit value, 255 by a
        // byte to add to 253, 254 by a byte to add to 506.
        fun u255(): Int = when (val code = u8()) {
            253 -> u16()
            254 -> u8() + 506
            255 -> u8() + 253
            else -> code
        }

        /** A reader over the next [n] bytes, which this one skips. */
        fun sub(n: Int): Reader {
            if (n < 0 || n > end - pos) throw IndexOutOfBoundsException("past the end")
            return Reader(data, pos, pos + n).also { pos += n }
        }
    }

    private fun decodeOrNull(woff2: ByteArray): ByteArray? {
        val header = Reader(woff2)
        if (woff2.size < 48 || header.u32() != WOFF2_SIGNATURE) return null
        val flavor = header.u32().toInt()
        if (!Sfnt.isFlavor(flavor)) return null
        if (header.u32() != woff2.size.toLong()) return null
        val numTables = header.u16()
        if (header.u16() != 0 || numTables == 0) return null
        header.u32() // totalSfntSize: the rebuilt font's size, which the assembly works out again
        val compressedSize = header.u32()
        header.pos = 48

        val entries = ArrayList<Entry>(numTables)
        var streamSize = 0L
        repeat(numTables) {
            val flags = header.u8()
            val tag = if (flags and 0x3F == 63) header.u32().toInt() else KNOWN_TAGS[flags and 0x3F]
            val version = flags shr 6
            val origLength = header.base128()
            // glyf and loca are transformed at version 0 (3 is none); hmtx at 1; other tables never.
            val transformed = if (tag == TAG_GLYF || tag == TAG_LOCA) version == 0 else version != 0
            if (transformed && tag != TAG_GLYF && tag != TAG_LOCA && !(tag == TAG_HMTX && version == 1)) return null
            val transformLength = if (transformed) header.base128() else null
            if (tag == TAG_LOCA && transformLength != null && transformLength != 0) return null
            entries.add(Entry(tag, version, origLength, transformLength))
            streamSize += (transformLength ?: origLength).toLong()
            if (origLength > MAX_SIZE || streamSize > MAX_SIZE) return null
        }
        if (entries.map { it.tag }.toSet().size != entries.size) return null
        val glyf = entries.firstOrNull { it.tag == TAG_GLYF }
        val loca = entries.firstOrNull { it.tag == TAG_LOCA }
        if ((glyf?.transformLength != null) != (loca?.transformLength != null)) return null
        if (compressedSize > woff2.size - header.pos) return null

        val stream = ByteArray(streamSize.toInt())
        BrotliInputStream(ByteArrayInputStream(woff2, header.pos, compressedSize.toInt())).use { input ->
            var read = 0
            while (read < stream.size) {
                val n = input.read(stream, read, stream.size - read)
                if (n < 0) return null
                read += n
            }
            if (input.read() >= 0) return null
        }

        val data = LinkedHashMap<Int, ByteArray>()
        var offset = 0
        for (e in entries) {
            val length = e.transformLength ?: e.origLength
            data[e.tag] = stream.copyOfRange(offset, offset + length)
            offset += length
        }
        // The glyphs' xMin, which a transformed hmtx leaves out of its side bearings.
        var xMins: IntArray? = null
        if (glyf?.transformLength != null && loca != null) {
            val rebuilt = rebuildGlyf(data.getValue(TAG_GLYF)) ?: return null
            if (rebuilt.loca.size != loca.origLength) return null
            data[TAG_GLYF] = rebuilt.glyf
            data[TAG_LOCA] = rebuilt.loca
            xMins = rebuilt.xMins
        }
        if (entries.any { it.tag == TAG_HMTX && it.transformLength != null }) {
            val numberOfHMetrics = Sfnt.u16(data[TAG_HHEA] ?: return null, 34)
            data[TAG_HMTX] = rebuildHmtx(data.getValue(TAG_HMTX), numberOfHMetrics, xMins ?: return null)
        }
        if ((data[TAG_HEAD]?.size ?: 12) < 12) return null
        return Sfnt.assemble(flavor, data.map { (tag, bytes) -> Sfnt.Table(tag, bytes, 0, bytes.size) })
    }

    private class Glyf(val glyf: ByteArray, val loca: ByteArray, val xMins: IntArray)

    /** Rebuilds the glyf and loca tables from the transformed glyf (version 0) streams. */
    private fun rebuildGlyf(transformed: ByteArray): Glyf? {
        val r = Reader(transformed)
        r.u16() // reserved
        val options = r.u16()
        val numGlyphs = r.u16()
        val indexFormat = r.u16()
        val sizes = IntArray(7) { r.u32().also { if (it > MAX_SIZE) return null }.toInt() }
        val nContours = r.sub(sizes[0])
        val nPoints = r.sub(sizes[1])
        val flags = r.sub(sizes[2])
        val glyphs = r.sub(sizes[3])
        val composites = r.sub(sizes[4])
        val bboxes = r.sub(sizes[5])
        val instructions = r.sub(sizes[6])
        val overlap = if (options and 1 != 0) r.bytes((numGlyphs + 7) shr 3) else null
        val bboxBitmap = bboxes.bytes(((numGlyphs + 31) shr 5) shl 2)

        val out = ByteArrayOutputStream()
        val offsets = IntArray(numGlyphs + 1)
        val xMins = IntArray(numGlyphs)
        for (i in 0 until numGlyphs) {
            offsets[i] = out.size()
            val explicitBox = bboxBitmap[i shr 3].toInt() and (0x80 shr (i and 7)) != 0
            val contours = nContours.s16()
            val glyph = when {
                contours == 0 -> if (explicitBox) return null else ByteArray(0)
                contours < 0 -> {
                    if (!explicitBox) return null
                    composite(composites, glyphs, instructions, IntArray(4) { bboxes.s16() })
                }
                else -> simple(
                    contours, nPoints, flags, glyphs, instructions,
                    if (explicitBox) IntArray(4) { bboxes.s16() } else null,
                    overlap != null && overlap[i shr 3].toInt() and (0x80 shr (i and 7)) != 0,
                )
            }
            if (glyph.size >= 4) xMins[i] = Sfnt.u16(glyph, 2).toShort().toInt()
            out.write(glyph)
            // Each glyph starts on a four-byte boundary.
            repeat((4 - out.size() % 4) % 4) { out.write(0) }
        }
        offsets[numGlyphs] = out.size()
        val glyf = out.toByteArray()
        val loca = ByteArray((numGlyphs + 1) * if (indexFormat == 0) 2 else 4)
        for ((i, o) in offsets.withIndex()) {
            if (indexFormat == 0) {
                if (o / 2 > 0xFFFF) return null
                Sfnt.put16(loca, i * 2, o / 2)
            } else {
                Sfnt.put32(loca, i * 4, o)
            }
        }
        return Glyf(glyf, loca, xMins)
    }

    // Glyph flags of the TrueType glyf table.
    private const val ON_CURVE = 0x01
    private const val X_SHORT = 0x02
    private const val Y_SHORT = 0x04
    private const val REPEAT = 0x08
    private const val X_SAME_OR_POSITIVE = 0x10
    private const val Y_SAME_OR_POSITIVE = 0x20
    private const val OVERLAP_SIMPLE = 0x40

    private fun simple(
        contours: Int,
        nPoints: Reader,
        flagStream: Reader,
        glyphs: Reader,
        instructions: Reader,
        box: IntArray?,
        overlap: Boolean,
    ): ByteArray {
        val endPts = IntArray(contours)
        var total = 0
        for (c in 0 until contours) {
            total += nPoints.u255()
            endPts[c] = total - 1
        }
        if (total > 0xFFFF) throw IllegalStateException("too many points")
        val xs = IntArray(total)
        val ys = IntArray(total)
        val onCurve = BooleanArray(total)
        var x = 0
        var y = 0
        for (p in 0 until total) {
            val flag = flagStream.u8()
            onCurve[p] = flag and 0x80 == 0
            val (dx, dy) = triplet(flag and 0x7F, glyphs)
            x += dx
            y += dy
            xs[p] = x
            ys[p] = y
        }
        val code = instructions.bytes(glyphs.u255())
        val bbox = box ?: if (total == 0) IntArray(4) else intArrayOf(xs.min(), ys.min(), xs.max(), ys.max())

        val out = ByteArrayOutputStream()
        val w = DataOutputStream(out)
        w.writeShort(contours)
        bbox.forEach { w.writeShort(it) }
        endPts.forEach { w.writeShort(it) }
        w.writeShort(code.size)
        w.write(code)
        // The flags, a run of one flag as the flag with REPEAT and the count of repeats; then the x
        // and the y deltas, as one-byte magnitudes where they fit.
        val flags = ByteArray(total * 2)
        var size = 0
        val xBytes = ByteArrayOutputStream()
        val yBytes = ByteArrayOutputStream()
        var last = -1
        var run = 0
        for (p in 0 until total) {
            var flag = if (onCurve[p]) ON_CURVE else 0
            if (overlap && p == 0) flag = flag or OVERLAP_SIMPLE
            flag = flag or coordinate(xs[p] - (if (p == 0) 0 else xs[p - 1]), xBytes, X_SHORT, X_SAME_OR_POSITIVE)
            flag = flag or coordinate(ys[p] - (if (p == 0) 0 else ys[p - 1]), yBytes, Y_SHORT, Y_SAME_OR_POSITIVE)
            if (flag == last && run < 255) {
                if (run == 0) flags[size - 1] = (flag or REPEAT).toByte() else size--
                flags[size++] = (++run).toByte()
            } else {
                flags[size++] = flag.toByte()
                run = 0
            }
            last = flag
        }
        w.write(flags, 0, size)
        xBytes.writeTo(w)
        yBytes.writeTo(w)
        return out.toByteArray()
    }

    // Writes one coordinate delta and returns its flag bits.
    private fun coordinate(delta: Int, out: ByteArrayOutputStream, short: Int, sameOrPositive: Int): Int = when {
        delta == 0 -> sameOrPositive
        delta in -255..255 -> {
            out.write(kotlin.math.abs(delta))
            short or (if (delta > 0) sameOrPositive else 0)
        }
        else -> {
            out.write(delta shr 8)
            out.write(delta)
            0
        }
    }

    // The (dx, dy) of one point from its flag (the low seven bits) and its bytes in [glyphs].
    private fun triplet(flag: Int, glyphs: Reader): Pair<Int, Int> {
        fun signed(f: Int, value: Int) = if (f and 1 != 0) value else -value
        return when {
            flag < 10 -> 0 to signed(flag, ((flag and 14) shl 7) + glyphs.u8())
            flag < 20 -> signed(flag, (((flag - 10) and 14) shl 7) + glyphs.u8()) to 0
            flag < 84 -> {
                val b0 = flag - 20
                val b1 = glyphs.u8()
                signed(flag, 1 + (b0 and 0x30) + (b1 shr 4)) to signed(flag shr 1, 1 + ((b0 and 0x0C) shl 2) + (b1 and 0x0F))
            }
            flag < 120 -> {
                val b0 = flag - 84
                signed(flag, 1 + ((b0 / 12) shl 8) + glyphs.u8()) to signed(flag shr 1, 1 + (((b0 % 12) shr 2) shl 8) + glyphs.u8())
            }
            flag < 124 -> {
                val b1 = glyphs.u8()
                val b2 = glyphs.u8()
                signed(flag, (b1 shl 4) + (b2 shr 4)) to signed(flag shr 1, ((b2 and 0x0F) shl 8) + glyphs.u8())
            }
            else -> signed(flag, glyphs.u16()) to signed(flag shr 1, glyphs.u16())
        }
    }

    // Composite component flags.
    private const val ARGS_ARE_WORDS = 0x0001
    private const val HAVE_SCALE = 0x0008
    private const val MORE_COMPONENTS = 0x0020
    private const val HAVE_XY_SCALE = 0x0040
    private const val HAVE_TWO_BY_TWO = 0x0080
    private const val HAVE_INSTRUCTIONS = 0x0100

    private fun composite(composites: Reader, glyphs: Reader, instructions: Reader, box: IntArray): ByteArray {
        val start = composites.pos
        var more = true
        var hasInstructions = false
        while (more) {
            val flags = composites.u16()
            more = flags and MORE_COMPONENTS != 0
            hasInstructions = hasInstructions || flags and HAVE_INSTRUCTIONS != 0
            var size = 2 + if (flags and ARGS_ARE_WORDS != 0) 4 else 2
            size += when {
                flags and HAVE_SCALE != 0 -> 2
                flags and HAVE_XY_SCALE != 0 -> 4
                flags and HAVE_TWO_BY_TWO != 0 -> 8
                else -> 0
            }
            composites.bytes(size)
        }
        val buffer = ByteArrayOutputStream()
        val w = DataOutputStream(buffer)
        w.writeShort(-1)
        box.forEach { w.writeShort(it) }
        w.write(composites.data, start, composites.pos - start)
        if (hasInstructions) {
            val code = instructions.bytes(glyphs.u255())
            w.writeShort(code.size)
            w.write(code)
        }
        return buffer.toByteArray()
    }

    /** Rebuilds hmtx from its transformed form (version 1), taking left out bearings from [xMins]. */
    private fun rebuildHmtx(transformed: ByteArray, numberOfHMetrics: Int, xMins: IntArray): ByteArray {
        val r = Reader(transformed)
        val flags = r.u8()
        if (flags and 0xFC != 0 || numberOfHMetrics == 0 || numberOfHMetrics > xMins.size) {
            throw IllegalStateException("bad hmtx")
        }
        val advances = IntArray(numberOfHMetrics) { r.u16() }
        val bearings = IntArray(xMins.size)
        for (i in 0 until numberOfHMetrics) bearings[i] = if (flags and 1 != 0) xMins[i] else r.s16()
        for (i in numberOfHMetrics until xMins.size) bearings[i] = if (flags and 2 != 0) xMins[i] else r.s16()
        val out = ByteArray(numberOfHMetrics * 4 + (xMins.size - numberOfHMetrics) * 2)
        for (i in 0 until numberOfHMetrics) {
            Sfnt.put16(out, i * 4, advances[i])
            Sfnt.put16(out, i * 4 + 2, bearings[i])
        }
        for (i in numberOfHMetrics until xMins.size) Sfnt.put16(out, numberOfHMetrics * 4 + (i - numberOfHMetrics) * 2, bearings[i])
        return out
    }
}
