package app.jalmetra.service.ea

import java.nio.Buffer
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

object EaZip {

    private const val EOCD_SIGNATURE = 0x06054b50
    private const val EOCD64_LOCATOR_SIGNATURE = 0x07064b50
    private const val EOCD64_SIGNATURE = 0x06064b50
    private const val CFH_SIGNATURE = 0x02014b50
    private const val ZIP64_EXTRA_ID = 0x0001
    private const val ZIP64_SENTINEL_U32 = 0xFFFFFFFFL
    private const val ZIP64_SENTINEL_U16 = 0xFFFF
    private const val EOCD_MIN_SIZE = 22
    private const val EOCD64_LOCATOR_SIZE = 20
    private const val EOCD_SIGNATURE_SIZE = 4
    private const val ZIP_COMMENT_LENGTH_INDEX = 20
    private const val EOCD_MIN_ATTEMPT_BYTES = 64L * 1024
    private const val EOCD_MAX_ATTEMPT_BYTES = 6L * 1024 * 1024
    private const val CFH_FIXED_SIZE = 46
    private const val CFH_ARRAY_CHUNK = 65_536

    /** Result of parsing a tail: either the entries, or the offset to fetch from and parse again. */
    sealed interface TailResult {
        data class NeedFrom(val offset: Long) : TailResult

        data class Entries(val entries: List<Entry>) : TailResult
    }

    /**
     * One zip entry.
     *
     * [dataOffset] is where the entry's compressed data starts, if it's computable without hitting
     * the wire. Zip has no field for it, so it's figured from where the next entry or the central
     * directory starts. Entries followed by an entry on a different disk report -1.
     */
    data class Entry(
        val name: String,
        val crc32: Long,
        val method: Int,
        val compressedSize: Long,
        val uncompressedSize: Long,
        private val localHeaderOffset: Long,
        val dataOffset: Long,
    ) {
        val isDirectory: Boolean
            get() = name.endsWith("/")
    }

    /** An entry straight off the wire, before its data offset is worked out. */
    private class RawEntry(
        val name: String,
        val crc32: Long,
        val method: Int,
        val compressedSize: Long,
        val uncompressedSize: Long,
        val localHeaderOffset: Long,
        val disk: Long,
        val descriptorSize: Long,
    )

    /**
     * Parses zip structures out of the last [tail].size bytes of a [archiveSize]-byte archive.
     *
     * When the structures reach back past the tail, returns [TailResult.NeedFrom] with the offset
     * to fetch from instead.
     *
     * @throws IllegalStateException if the archive can't be read.
     */
    fun parseTail(tail: ByteArray, archiveSize: Long): TailResult {
        require(tail.size <= archiveSize) { "tail (${tail.size}) is larger than the archive ($archiveSize)" }
        val tailStart = archiveSize - tail.size
        val data = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        fun needFrom(offset: Long): TailResult {
            // An offset at or past tailStart would not widen the tail, so it is rejected rather
            // than returned.
            if (offset < 0 || offset >= tailStart) {
                throw IllegalStateException(
                    "zip structure points at offset $offset, outside the unread range [0, $tailStart)",
                )
            }
            return TailResult.NeedFrom(offset)
        }

        val eocd = findEocd(data, tail.size)
        if (eocd < 0) {
            // Nothing readable in this range -- if it was the whole file, it isn't a zip.
            if (tailStart == 0L) throw IllegalStateException("no end of central directory record in the archive")
            // Give up once the tail has already reached the search limit.
            if (tail.size >= EOCD_MAX_ATTEMPT_BYTES) {
                throw IllegalStateException("no end of central directory record in the last $EOCD_MAX_ATTEMPT_BYTES bytes")
            }
            // Doubles the tail, at least 64 KiB and at most 6 MiB or the whole archive. A
            // 40,000-byte tail asks for 80,000 bytes; a 4 MiB tail asks for 6 MiB.
            val suggested = maxOf((tail.size.toLong() * 2), EOCD_MIN_ATTEMPT_BYTES)
            val next = minOf(suggested, EOCD_MAX_ATTEMPT_BYTES, archiveSize)
            return needFrom(archiveSize - next)
        }

        /**
         * Casting to Buffer makes position() bind to the Buffer method, which every runtime has.
         */
        return try {
            (data as Buffer).position(eocd + EOCD_SIGNATURE_SIZE)
            var disk = data.u16().toLong()
            var diskWithCd = data.u16().toLong()
            data.u16() // entries on this disk
            var totalEntries = data.u16().toLong()
            var cdSize = data.u32()
            var cdOffset = data.u32()
            // Any of these holding its all-ones sentinel means the real values live in the ZIP64
            // record.
            if (cdOffset == ZIP64_SENTINEL_U32 || cdSize == ZIP64_SENTINEL_U32 || totalEntries == ZIP64_SENTINEL_U16.toLong()) {
                // The ZIP64 end of central directory locator sits 20 bytes before the EOCD.
                val locator = eocd - EOCD64_LOCATOR_SIZE
                // The locator starts before the tail, so fetch from it.
                if (locator < 0) return needFrom(maxOf(0L, locator + tailStart))
                (data as Buffer).position(locator)
                if (data.u32() != EOCD64_LOCATOR_SIGNATURE.toLong()) throw IllegalStateException("missing ZIP64 end of central directory locator")
                data.u32() // disk holding the ZIP64 record
                val eocd64Offset = data.u64("ZIP64 end of central directory offset")
                // The fixed part of the ZIP64 record is 56 bytes and must end no later than the
                // locator's absolute position, locator + tailStart.
                if (eocd64Offset + 56 > locator + tailStart) {
                    throw IllegalStateException("bad ZIP64 end of central directory offset $eocd64Offset")
                }
                if (eocd64Offset < tailStart) return needFrom(eocd64Offset)
                (data as Buffer).position((eocd64Offset - tailStart).toInt())
                if (data.u32() != EOCD64_SIGNATURE.toLong()) throw IllegalStateException("bad ZIP64 end of central directory signature")
                data.u64("ZIP64 record size")
                data.u16() // version made by
                data.u16() // version needed
                disk = data.u32()
                diskWithCd = data.u32()
                data.u64("ZIP64 disk entry count")
                totalEntries = data.u64("ZIP64 entry count")
                cdSize = data.u64("ZIP64 central directory size")
                cdOffset = data.u64("ZIP64 central directory offset")
            }

            check(disk == diskWithCd) { "multi-disk archives are not supported" }

            // The CD can't be parsed in pieces, so before reading it, the tail has to reach it.
            check(cdOffset <= archiveSize && cdSize <= archiveSize) {
                "bad central directory offset $cdOffset (size $cdSize)"
            }
            // The whole directory has to be in the tail, so fetching from its start is the
            // smallest tail that works.
            if (cdOffset < tailStart) return needFrom(cdOffset)
            (data as Buffer).position((cdOffset - tailStart).toInt())

            // Cap the initial capacity so a bogus entry count can't allocate a huge array.
            val rawEntries = ArrayList<RawEntry>(minOf(totalEntries, CFH_ARRAY_CHUNK.toLong()).toInt())
            // A count larger than the directory really holds runs out of bytes, and that underflow
            // is reported as truncation below.
            for (i in 0 until totalEntries) rawEntries.add(data.readCentralEntry(i, totalEntries))

            TailResult.Entries(withDataOffsets(rawEntries, cdOffset))
        } catch (e: BufferUnderflowException) {
            throw IllegalStateException("zip central directory is truncated", e)
        }
    }

    /**
     * Whether a zip entry name is safe to build a path from: not empty, no NUL, not absolute,
     * no drive letter and no `..` segment.
     */
    fun isSafeName(name: String): Boolean {
        if (name.isEmpty() || name.indexOf('\u0000') >= 0) return false
        // Backslashes count as separators, so "a\..\b" is caught like "a/../b".
        val normalized = name.replace('\\', '/')
        if (normalized.startsWith("/")) return false
        // Rejects drive-relative names such as "C:foo" as well as "C:/foo".
        if (normalized.length >= 2 && normalized[1] == ':' && normalized[0].isLetter()) return false
        return normalized.split('/').none { it == ".." }
    }

    /**
     * Offset of the rightmost EOCD whose comment reaches the end of the data, else of the rightmost
     * EOCD signature, or -1.
     */
    private fun findEocd(data: ByteBuffer, size: Int): Int {
        var fallback = -1
        // Starts 22 bytes from the end, the smallest EOCD, so every read at i stays in bounds;
        // scanning right to left makes fallback the rightmost signature.
        for (i in size - EOCD_MIN_SIZE downTo 0) {
            if (data.u32At(i) != EOCD_SIGNATURE.toLong()) continue
            val commentLength = data.getShort(i + ZIP_COMMENT_LENGTH_INDEX).toInt() and 0xFFFF
            // An EOCD whose comment ends exactly at the data end is taken at once, so signature
            // bytes inside a comment lose to the real record.
            if (i + EOCD_MIN_SIZE + commentLength == size) return i
            if (fallback < 0) fallback = i
        }
        return fallback
    }

    private fun ByteBuffer.readCentralEntry(index: Long, total: Long): RawEntry {
        if (remaining() < CFH_FIXED_SIZE) {
            throw IllegalStateException("central directory entry $index of $total is truncated")
        }
        val signature = u32()
        if (signature != CFH_SIGNATURE.toLong()) {
            throw IllegalStateException(
                "central directory entry $index of $total has signature 0x${signature.toString(16)}",
            )
        }
        u16() // version made by
        u16() // version needed
        val flags = u16()
        val method = u16()
        u16() // mtime
        u16() // mdate
        val crc = u32()
        var compressed = u32()
        var uncompressed = u32()
        val nameLength = u16()
        val extraLength = u16()
        val commentLength = u16()
        var disk = u16().toLong()
        u16() // internal attributes
        u32() // external attributes
        var localHeaderOffset = u32()
        // Flag bit 3: a data descriptor follows the data, written with its signature: 16 bytes, or
        // 24 with ZIP64's 8-byte sizes.
        val descriptorSize = when {
            flags and 0x08 == 0 -> 0L
            compressed == ZIP64_SENTINEL_U32 || uncompressed == ZIP64_SENTINEL_U32 -> 24L
            else -> 16L
        }

        // Flag bit 0x800 marks UTF-8 names; all others are decoded as windows-1252.
        val name = String(ByteArray(nameLength).also { get(it) }, if (flags and 0x800 != 0) Charsets.UTF_8 else windows1252)
        val extra = ByteArray(extraLength).also { get(it) }
        // Checked by hand because moving position past the limit throws IllegalArgumentException,
        // not the underflow the caller turns into a truncation error.
        if (remaining() < commentLength) throw BufferUnderflowException()
        (this as Buffer).position(position() + commentLength)

        if (compressed == ZIP64_SENTINEL_U32 || uncompressed == ZIP64_SENTINEL_U32 ||
            localHeaderOffset == ZIP64_SENTINEL_U32 || disk == ZIP64_SENTINEL_U16.toLong()
        ) {
            val zip64 = extraField(extra, ZIP64_EXTRA_ID) ?: throw IllegalStateException("zip entry $name has no ZIP64 extra field")
            val z = ByteBuffer.wrap(zip64).order(ByteOrder.LITTLE_ENDIAN)
            try {
                // ZIP64 extra values appear only for fields that hold the sentinel, and always in
                // this order, so these reads must keep this sequence.
                if (uncompressed == ZIP64_SENTINEL_U32) uncompressed = z.u64("uncompressed size of $name")
                if (compressed == ZIP64_SENTINEL_U32) compressed = z.u64("compressed size of $name")
                if (localHeaderOffset == ZIP64_SENTINEL_U32) localHeaderOffset = z.u64("local header offset of $name")
                if (disk == ZIP64_SENTINEL_U16.toLong()) disk = z.u32()
            } catch (e: BufferUnderflowException) {
                throw IllegalStateException("zip entry $name has a short ZIP64 extra field", e)
            }
        }

        return RawEntry(name, crc, method, compressed, uncompressed, localHeaderOffset, disk, descriptorSize)
    }

    /** The body of the extra field [id] in a zip extra block, or null. */
    private fun extraField(extra: ByteArray, id: Int): ByteArray? {
        val data = ByteBuffer.wrap(extra).order(ByteOrder.LITTLE_ENDIAN)
        while (data.remaining() >= 4) {
            val fieldId = data.u16()
            val size = data.u16()
            // A field whose size overruns the block ends the search with null, which the caller
            // reports as a missing ZIP64 field.
            if (size > data.remaining()) return null
            if (fieldId == id) return ByteArray(size).also { data.get(it) }
            (data as Buffer).position(data.position() + size)
        }
        return null
    }

    private fun withDataOffsets(entries: List<RawEntry>, cdOffset: Long): List<Entry> {
        // Central directory order need not match file order, so entries are sorted by local header
        // offset before neighbours are compared.
        val sorted = entries.sortedBy { it.localHeaderOffset }
        // The last entry always ends at cdOffset, whatever its disk; any other entry gets an end
        // only when the next one is on the same disk.
        return sorted.mapIndexed { index, entry ->
            val end = sorted.getOrNull(index + 1)?.takeIf { it.disk == entry.disk }?.localHeaderOffset
                ?: if (index == sorted.lastIndex) cdOffset else null
            // The data, and the data descriptor that follows it when the entry has one, is taken
            // to end exactly where the next local header, or the central directory, begins. With
            // the next header at 1000, compressedSize 300 and no descriptor, dataOffset is 700.
            Entry(
                name = entry.name,
                crc32 = entry.crc32,
                method = entry.method,
                compressedSize = entry.compressedSize,
                uncompressedSize = entry.uncompressedSize,
                localHeaderOffset = entry.localHeaderOffset,
                // a next entry on another disk leaves the data offset unknown
                dataOffset = if (end == null) -1L else end - entry.compressedSize - entry.descriptorSize,
            )
        }
    }

    private fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF
    private fun ByteBuffer.u32(): Long = int.toLong() and 0xFFFFFFFFL
    private fun ByteBuffer.u32At(index: Int): Long = getInt(index).toLong() and 0xFFFFFFFFL

    /** Reads a zip64 field, rejecting values that don't fit in a signed Long. */
    private fun ByteBuffer.u64(what: String): Long {
        // A value of 2^63 or more reads as negative here.
        val v = long
        if (v < 0) throw IllegalStateException("$what is out of range")
        return v
    }

    private val windows1252: Charset = Charset.forName("windows-1252")
}
