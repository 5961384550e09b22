package app.jalmetra.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Codec for FEX executed-block records. Decoding returns null rather than a partial result.
 */
object FexExecutedBlocks {
    /** Executed block offsets within one page, each in 0..4095. */
    class Page(val page: Int, val offsets: ShortArray) {
        operator fun component1(): Int = page

        operator fun component2(): ShortArray = offsets
    }

    /** One decoded record: a file id and its pages. */
    class Record(val fileId: Long, val pages: List<Page>) {
        val blocks: Int get() = pages.sumOf { page -> page.offsets.size }
    }

    /**
     * Decodes one record from `bytes[offset, offset + length)`. Returns null for truncated input
     * or values out of range; nothing is partially decoded.
     */
    fun decode(bytes: ByteArray, offset: Int, length: Int): Record? {
        // The header needs 12 bytes: an 8-byte file id and a 4-byte run count.
        if (length < 12 || offset < 0 || offset + length > bytes.size) {
            return null
        }
        val header = ByteBuffer.wrap(bytes, offset, 12).order(ByteOrder.LITTLE_ENDIAN)
        val fileId = header.getLong()
        // The run count is read as unsigned 32-bit, and zero runs is rejected.
        val runCount = header.getInt().toLong() and 0xffff_ffffL
        if (runCount < 1) {
            return null
        }
        var position = offset + 12
        // Each gap counts the pages skipped since the previous one. Starting at -1, gaps 0 and 2
        // give pages 0 and 3.
        var page = -1L
        val pages = ArrayList<Page>()
        var run = 0L
        while (run < runCount) {
            val gap = readLeb(bytes, position, offset + length) ?: return null
            page += gap.first + 1
            // Page numbers above 0xfffff are rejected.
            if (gap.first < 0 || page > 0xfffff) {
                return null
            }
            position = gap.second

            val count = readLeb(bytes, position, offset + length) ?: return null
            // The count is stored minus one, so 0..4095 means 1..4096 offsets.
            if (count.first < 0 || count.first >= 4096) {
                return null
            }
            position = count.second
            if (position >= offset + length) {
                return null
            }
            val k = bytes[position].toInt() and 0xff
            position++
            if (k > 12) {
                return null
            }

            // Each increment n gives next = previous + n + 1, so offsets strictly increase. The
            // first offset equals the first increment.
            var value = -1
            var bit = 0L
            val offsets = ShortArray(count.first.toInt() + 1)
            for (i in offsets.indices) {
                // Rice-coded increment: unary high part, then k low bits (LSB-first packing).
                var high = 0
                while (true) {
                    val byteAt = position + (bit ushr 3)
                    if (byteAt >= offset + length) {
                        return null
                    }
                    val b = (bytes[byteAt.toInt()].toInt() ushr (bit and 7).toInt()) and 1
                    bit++
                    if (b == 0) {
                        break
                    }
                    high++
                    if (high >= 4096) {
                        return null
                    }
                }
                var low = 0
                for (b in 0 until k) {
                    val byteAt = position + (bit ushr 3)
                    if (byteAt >= offset + length) {
                        return null
                    }
                    low = low or (((bytes[byteAt.toInt()].toInt() ushr (bit and 7).toInt()) and 1) shl b)
                    bit++
                }
                value += (high shl k).or(low) + 1
                if (value >= 4096) {
                    return null
                }
                offsets[i] = value.toShort()
            }
            // The bit stream is rounded up to a whole byte, so the next entry starts on a byte
            // boundary.
            position += ((bit + 7) ushr 3).toInt()
            pages += Page(page.toInt(), offsets)
            run++
        }
        return Record(fileId, pages)
    }

    /** Reads one LEB128 value (at most u32). Returns (value, nextPosition), or null on malformed input. */
    private fun readLeb(bytes: ByteArray, start: Int, limit: Int): Pair<Long, Int>? {
        var position = start
        var value = 0L
        var shift = 0
        while (true) {
            // More than five bytes (shift 35) is malformed.
            if (position >= limit || shift > 28) {
                return null
            }
            val byte = bytes[position].toInt() and 0xff
            position++
            value = value or ((byte and 0x7f).toLong() shl shift)
            shift += 7
            if (byte < 0x80) {
                break
            }
        }
        // Values above the unsigned 32-bit range are rejected.
        return if (value <= 0xffff_ffffL) value to position else null
    }

    /**
     * Unsigned LEB128, low 7 bits first. For example, 300 is written as 0xAC 0x02.
     */
    private fun writeLeb(out: ByteArrayOutputStream, value: Int) {
        var v = value
        while (v >= 0x80) {
            out.write(0x80 or (v and 0x7f))
            v = v ushr 7
        }
        out.write(v)
    }

    /** Entry body size in bits for the given splitting parameter: per value a unary part of
     * `delta >>> k` ones plus a terminating zero, then `k` low bits. */
    private fun streamBits(offsets: ShortArray, k: Int): Long {
        var bits = 0L
        var last = -1
        for (offset in offsets) {
            // For offsets [3, 5] with k = 1, the increments are 3 and 1. This gives (1+1+1) +
            // (0+1+1) = 5 bits.
            bits += (((offset - last - 1) ushr k) + 1 + k).toLong()
            last = offset.toInt()
        }
        return bits
    }

    /** The bit-minimal splitting parameter in 0..12 (smallest k on ties). */
    internal fun bestK(offsets: ShortArray): Int {
        var best = Long.MAX_VALUE
        var k = 0
        for (candidate in 0..12) {
            val bits = streamBits(offsets, candidate)
            // The strict comparison keeps the smaller k on ties.
            if (bits < best) {
                best = bits
                k = candidate
            }
        }
        return k
    }

    /** Encodes one entry: page delta, count - 1, `k`, then the Rice-coded offset increments. */
    private fun entry(page: Int, offsets: ShortArray): ByteArray {
        val out = ByteArrayOutputStream()
        // The caller passes the gap from the previous page, not the page itself.
        writeLeb(out, page)
        writeLeb(out, offsets.size - 1)
        val k = bestK(offsets)
        out.write(k)
        // Rounded up to whole bytes, the same way decode advances past the body.
        val body = ByteArray(((streamBits(offsets, k) + 7) ushr 3).toInt())
        var bit = 0L
        var last = -1
        for (offset in offsets) {
            val increment = offset - last - 1
            var high = increment ushr k
            while (high > 0) {
                body[(bit ushr 3).toInt()] = (body[(bit ushr 3).toInt()].toInt() or (1 shl (bit and 7).toInt())).toByte()
                bit++
                high--
            }
            // The zero bit is not written; the body array is already zero-filled.
            bit++ // terminating zero (the array is zero-filled)
            var lowBits = 0
            while (lowBits < k) {
                if (((increment ushr lowBits) and 1) != 0) {
                    body[(bit ushr 3).toInt()] = (body[(bit ushr 3).toInt()].toInt() or (1 shl (bit and 7).toInt())).toByte()
                }
                bit++
                lowBits++
            }
            last = offset.toInt()
        }
        out.write(body)
        return out.toByteArray()
    }

    private const val MAX_RECORD_SIZE = 4000

    /**
     * Encodes the pages of one file into one or more records, starting a new record when the
     * entries would exceed [MAX_RECORD_SIZE] bytes. Each entry stores its page as a delta from
     * the previous page of the same record.
     */
    fun encode(fileId: Long, pages: List<Page>): List<ByteArray> {
        val blocks = ArrayList<ByteArray>()
        val body = ByteArrayOutputStream()
        var runCount = 0
        var last = -1

        fun flush() {
            if (runCount == 0) {
                return
            }
            val bytes = body.toByteArray()
            blocks += record(fileId, runCount, bytes)
            body.reset()
            runCount = 0
            last = -1
        }
        for (page in pages) {
            // Empty pages are skipped, since an entry cannot store zero offsets.
            if (page.offsets.isEmpty()) {
                continue
            }
            val entry = entry(page.page - last - 1, page.offsets)
            // The 12 covers the file id and run count. A single entry over the limit still goes
            // alone into its own record.
            if (runCount > 0 && body.size() + 12 + entry.size > MAX_RECORD_SIZE) {
                flush()
                // The new record restarts page deltas from -1, so the entry is re-encoded with the
                // absolute page.
                val restart = entry(page.page, page.offsets)
                body.write(restart)
                runCount++
                last = page.page
                continue
            }
            body.write(entry)
            runCount++
            last = page.page
        }
        flush()
        return blocks
    }

    /** Wraps entries in a record header, padded to a multiple of 12 bytes. */
    private fun record(fileId: Long, runCount: Int, body: ByteArray): ByteArray {
        val data = body
        // This equals the 32 header bytes plus the body, rounded up to a multiple of 12. A 10-byte
        // body gives 48.
        val total = (43 + data.size) / 12 * 12
        val out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
        out.putLong(-1L).putInt(-36)
        out.put(1).put(1).putShort(0)
        // The byte count after the 20 bytes written so far, padding included.
        out.putInt(total - 20)
        out.putLong(fileId).putInt(runCount)
        // Bytes after the body stay zero as padding.
        out.put(data)
        return out.array()
    }

    /**
     * Executed block offsets per file id and page, each page a sorted set of offsets in
     * 0..4095. Nothing here removes entries: the set only grows.
     */
    class BlockSet {
        var size: Int = 0
            private set

        /**
         * Insertion order decides the file order of fileIds and encode. Pages are sorted only in
         * pagesOf.
         */
        private val files = LinkedHashMap<Long, HashMap<Int, ShortArray>>()

        val fileIds: Set<Long>
            get() = files.keys

        /**
         * Offsets must be sorted ascending without duplicates, because union and difference depend
         * on it. Returns the number of offsets newly added.
         */
        fun add(fileId: Long, page: Int, offsets: ShortArray): Int {
            if (offsets.isEmpty()) {
                return 0
            }
            val entry = files.getOrPut(fileId) { HashMap() }
            val current = entry[page]
            val merged = if (current == null) offsets.copyOf() else union(current, offsets)
            val added = merged.size - (current?.size ?: 0)
            entry[page] = merged
            size += added
            return added
        }

        fun add(record: Record): Int =
            record.pages.sumOf { page -> add(record.fileId, page.page, page.offsets) }

        fun pagesOf(fileId: Long): List<Page> =
            files[fileId].orEmpty().entries.sortedBy { it.key }.map { Page(it.key, it.value) }

        /** Entries of [found] that this set does not hold yet, at most [limit] offsets. */
        fun missingFrom(found: BlockSet, limit: Int): BlockSet {
            val next = BlockSet()
            var left = limit
            for (fileId in found.fileIds) {
                for ((page, offsets) in found.pagesOf(fileId)) {
                    if (left <= 0) {
                        return next
                    }
                    val have = files[fileId]?.get(page)
                    val fresh = if (have == null) offsets else difference(offsets, have)
                    // Truncation keeps the lowest offsets of the page.
                    val take = if (fresh.size > left) fresh.copyOf(left) else fresh
                    // Only offsets actually added count against the limit.
                    left -= next.add(fileId, page, take)
                }
            }
            return next
        }

        /** Serializes the records of every file in the set, one after another. */
        fun encode(): ByteArray {
            val out = ByteArrayOutputStream()
            for (fileId in files.keys) {
                for (block in FexExecutedBlocks.encode(fileId, pagesOf(fileId))) {
                    out.write(block)
                }
            }
            return out.toByteArray()
        }

        /**
         * Merges two sorted arrays, keeping one copy of equal values. For example, [1, 3] and [3,
         * 4] give [1, 3, 4].
         */
        private fun union(a: ShortArray, b: ShortArray): ShortArray {
            val out = ShortArray(a.size + b.size)
            var i = 0
            var j = 0
            var n = 0
            while (i < a.size || j < b.size) {
                val value: Short
                if (j >= b.size || (i < a.size && a[i] <= b[j])) {
                    value = a[i]
                    if (j < b.size && b[j] == a[i]) {
                        j++
                    }
                    i++
                } else {
                    value = b[j]
                    j++
                }
                out[n++] = value
            }
            return out.copyOf(n)
        }

        /**
         * Offsets of a that are not in b. Both arrays are sorted, so j never moves back.
         */
        private fun difference(a: ShortArray, b: ShortArray): ShortArray {
            val out = ShortArray(a.size)
            var n = 0
            var j = 0
            for (offset in a) {
                while (j < b.size && b[j] < offset) {
                    j++
                }
                if (j >= b.size || b[j] != offset) {
                    out[n++] = offset
                }
            }
            return out.copyOf(n)
        }
    }
}
