/*
 * Assembles a complete sfnt font from raw table slices. assemble sorts the tables by unsigned tag
 * and sizes the output. writeHeader fills the 12-byte header, and record fills each 16-byte
 * directory entry after assemble copies that table's bytes. finish runs last to patch the 'head'
 * adjustment.
 */
package app.jalmetra.theme

object Sfnt {

    // 'head' table tag
    private const val TAG_HEAD = 0x68656164

    /**
     * assemble copies data[offset until offset + length].
     */
    class Table(val tag: Int, val data: ByteArray, val offset: Int, val length: Int)

    /**
     * Returns null if a 'head' table is under 12 bytes or the padded total passes 32 MiB; tables
     * of 10, 20 and 4 bytes give 12 + 48 + 36 = 96 bytes.
     */
    fun assemble(sfntVersion: Int, tables: List<Table>): ByteArray? {
        val sorted = tables.sortedBy { it.tag.toLong() and 0xFFFFFFFFL }
        var total = 12L + 16L * sorted.size
        for (t in sorted) {
            if (t.tag == TAG_HEAD && t.length < 12) return null
            total += pad4(t.length.toLong())
            if (total > (32 shl 20)) return null
        }
        val out = ByteArray(total.toInt())
        var cursor = writeHeader(out, sfntVersion, sorted.size)
        var headOffset = -1
        sorted.forEachIndexed { i, t ->
            System.arraycopy(t.data, t.offset, out, cursor, t.length)
            if (t.tag == TAG_HEAD) headOffset = cursor
            cursor = record(out, i, t.tag, cursor, t.length)
        }
        finish(out, headOffset)
        return out
    }

    /**
     * For 5 tables, searchRange is 64, entrySelector 2 and rangeShift 80 - 64 = 16, and 92 is
     * returned as the first table offset.
     */
    fun writeHeader(out: ByteArray, sfntVersion: Int, numTables: Int): Int {
        put32(out, 0, sfntVersion)
        put16(out, 4, numTables)
        var pow = 1
        var power = 0
        while (pow * 2 <= numTables) {
            pow *= 2
            power++
        }
        val searchRange = pow * 16
        put16(out, 6, searchRange)
        put16(out, 8, power)
        put16(out, 10, numTables * 16 - searchRange)
        return 12 + 16 * numTables
    }

    fun record(out: ByteArray, i: Int, tag: Int, cursor: Int, length: Int): Int {
        // The head adjustment field must read as zero both for this table's sum and for the
        // whole-file sum in finish.
        if (tag == TAG_HEAD) put32(out, cursor + 8, 0)
        val padded = pad4(length.toLong()).toInt()
        put32(out, 12 + 16 * i, tag)
        put32(out, 12 + 16 * i + 4, checksum(out, cursor, padded).toInt())
        put32(out, 12 + 16 * i + 8, cursor)
        // Stores the unpadded length but advances the cursor by the padded one, so the checksum
        // also covers the zero padding bytes.
        put32(out, 12 + 16 * i + 12, length)
        return cursor + padded
    }

    fun finish(out: ByteArray, headOffset: Int) {
        if (headOffset >= 0) {
            val total = checksum(out, 0, out.size)
            // checkSumAdjustment in the 'head' table
            put32(out, headOffset + 8, ((0xB1B0AFBAL - total) and 0xFFFFFFFFL).toInt())
        }
    }

    /**
     * Adds big-endian 32-bit words modulo 2^32 and zero-fills a short tail, so bytes 01 02 03 read
     * as 0x01020300.
     */
    private fun checksum(bytes: ByteArray, start: Int, len: Int): Long {
        var sum = 0L
        var i = start
        val end = start + len
        while (i < end) {
            var w = 0L
            for (k in 0 until 4) {
                val idx = i + k
                val byte = if (idx < end) bytes[idx].toLong() and 0xFF else 0L
                w = (w shl 8) or byte
            }
            sum = (sum + w) and 0xFFFFFFFFL
            i += 4
        }
        return sum
    }

    fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    /**
     * Returned as a Long so values with the top bit set stay unsigned.
     */
    fun u32(bytes: ByteArray, offset: Int): Long =
        (((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF))

    fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }

    fun put32(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 24).toByte()
        bytes[offset + 1] = (value ushr 16).toByte()
        bytes[offset + 2] = (value ushr 8).toByte()
        bytes[offset + 3] = value.toByte()
    }

    fun isFlavor(tag: Int): Boolean =
        tag == 0x00010000 || tag == 0x4F54544F || tag == 0x74727565

    /**
     * Rounds up to a multiple of 4, so 13 becomes 16 and 16 stays 16.
     */
    fun pad4(n: Long): Long = (n + 3) and 3L.inv()
}
