package app.jalmetra.powercontrol.metrics

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * Reads DXVK state-cache (`.dxvk-cache`) files: header parsing, bytes-per-entry estimates and an
 * incremental entry counter that follows the file as it grows.
 *
 * Layout as read here: a 12-byte header (magic `DXVK`, a little-endian version at offset 4 and an
 * entry size at offset 8), then records made of a 4-byte little-endian word (stage mask in the low
 * 8 bits, payload size in the upper 24 bits) followed by `size + 20` bytes.
 */
object DxvkStateCache {

    /** Parsed 12-byte DXVK `.dxvk-cache` header. */
    class Header(
        /** Cache version read at offset 4. */
        private val version: Int,
        /** Entry size read at offset 8. */
        val entrySize: Int,
    ) {
        /** v8+ = variable entry sizes, walked record by record. */
        val variable: Boolean get() = version >= 8
    }

    /**
     * Parses the 12-byte `.dxvk-cache` prefix: magic `DXVK` (0–3), version (4–7) and entry size
     * (8–11), all little-endian. Null when too short or the magic doesn't match.
     */
    fun parseHeader(bytes: ByteArray): Header? {
        if (bytes.size < 12) return null
        // The four magic bytes are compared as ASCII codes for 'D', 'X', 'V' and 'K'.
        if (bytes[0] != 'D'.code.toByte() || bytes[1] != 'X'.code.toByte() || bytes[2] != 'V'.code.toByte() || bytes[3] != 'K'.code.toByte()) return null
        // le32 yields an unsigned value up to 0xFFFFFFFF, and toInt() wraps values of 2^31 and
        // above to negative, so such a version is never treated as variable.
        return Header(version = le32(bytes, 4).toInt(), entrySize = le32(bytes, 8).toInt())
    }

    /** Reads the first 12 bytes of [file] and parses them; null if absent/short/bad-magic/IO error. */
    fun readHeader(file: File): Header? = try {
        FileInputStream(file).use { stream ->
            val buf = ByteArray(12)
            // The loop collects up to 12 bytes across short reads. copyOf(n) trims an early EOF so
            // parseHeader rejects it by length instead of parsing zero padding.
            var n = 0
            while (n < 12) {
                val r = stream.read(buf, n, 12 - n)
                if (r < 0) break
                n += r
            }
            parseHeader(buf.copyOf(n))
        }
    } catch (_: Throwable) { null }

    /**
     * Bytes-per-entry estimate for compile-credit. Prefers the mean of the [scan] entries, then the
     * header's fixed entry size for non-variable caches, then a default guess.
     */
    fun entryBytes(header: Header?, scan: Scan?): Double = when {
        // Example: 5120 scanned bytes over 20 entries gives 256.0 bytes per entry.
        scan != null && scan.entries > 0 && scan.bytes > 0 -> scan.bytes.toDouble() / scan.entries
        // Variable (v8+) caches have no single record size, so their header entrySize is ignored.
        header != null && !header.variable && header.entrySize > 0 -> header.entrySize.toDouble()
        else -> DEFAULT_ENTRY_BYTES
    }

    /**
     * Maps per-window cache bytes-gained to compile-credits by dividing by [bytesPerEntry] and
     * rounding; a non-positive [bytesPerEntry] yields 0 for every window.
     */
    fun compilesByWindow(bytesByWindow: List<Number>, bytesPerEntry: Double): List<Int> =
        bytesByWindow.map { bytes ->
            val b = bytes.toLong()
            // Example: 1000 bytes at 256.0 bytes per entry is 3.906, which rounds to 4.
            if (bytesPerEntry <= 0.0) 0 else (b / bytesPerEntry).roundToInt()
        }

    /** Result of a cache walk. */
    class Scan(
        val entries: Int,
        /** Total record bytes (prefix word plus payload) of the counted entries. */
        val bytes: Long,
        /**
         * `true` = a walked entry had tessellation stage bits; `false` = caught up without seeing
         * any; `null` = unknown (the walk hasn't caught up yet).
         */
        val tessellation: Boolean?,
    )

    /**
     * Incremental walker over a growing cache file. Each [advance] resumes after the last complete
     * record and walks until the end of the readable entries, a torn or implausible record, or until
     * the caller's deadline expires. Entries starting at or after [fromOffset] are counted.
     */
    class Incremental(private val file: File, private val fromOffset: Long) {
        /**
         * File position of the next unread record. It starts just past the header and only moves
         * at record boundaries.
         */
        private var offset = HEADER_SIZE.toLong()
        private var headerChecked = false
        private var entries = 0
        private var bytes = 0L
        private var tessellation = false
        private var stopped = false // bad magic / version < 8 / implausible size → never retry

        /** Newest walk result (null before the first tick completes one). */
        @Volatile
        var latest: Scan? = null
            private set

        /** True when the last completed tick reached the end of the readable entries. */
        @Volatile
        var caughtUp: Boolean = false
            private set

        /**
         * Walks further into the file, checking [expired] every 16 records, then publishes [latest]
         * and [caughtUp]. Returns early without publishing when the header can't be read or the
         * resume skip runs past the end of the file.
         */
        fun advance(expired: () -> Boolean) {
            if (stopped) return
            val fileLen = file.length()
            // Caught up = torn or missing record at the end, or an implausible size; an expired
            // deadline or an IO error leaves it false.
            var caughtUp = false
            try {
                FileInputStream(file).use { raw ->
                    val input = BufferedInputStream(raw, 65536)
                    // The file is reopened every tick, so once the header is validated it is
                    // skipped along with all records walked so far. If the file is now shorter,
                    // this returns without publishing.
                    if (headerChecked) { if (!skipFully(input, offset)) return }
                    else {
                        val hdr = ByteArray(HEADER_SIZE)
                        if (!readFully(input, hdr)) return
                        val h = parseHeader(hdr)
                        // Only variable-size (v8+) caches can be walked record by record.
                        if (h == null || !h.variable) { stopped = true; return }
                        headerChecked = true
                    }
                    val maskBuf = ByteArray(4) // record prefix word: stage mask + size
                    var iter = 0
                    while (true) {
                        // The deadline is checked only every 16th record, first at the 16th, to
                        // keep the lambda call off the hot path.
                        if (++iter % 16 == 0 && expired()) break
                        // fileLen is sampled once per tick, so bytes appended during the walk are
                        // left for the next tick.
                        if (offset + 4 > fileLen) { caughtUp = true; break }
                        if (!readFully(input, maskBuf)) { caughtUp = true; break } // torn prefix = growing edge
                        val maskWord = le32(maskBuf, 0)
                        val mask = (maskWord and 0xFF).toInt()
                        // Payload size in the upper 24 bits; the record continues for size + 20 bytes.
                        val l = (maskWord ushr 8).toInt()
                        // A zero or over-1 MiB size ends the walker for good, because stopped is
                        // never cleared.
                        if (l <= 0 || l > MAX_PLAUSIBLE_ENTRY) { stopped = true; caughtUp = true; break }
                        // Example: a size word of 100 gives a 120-byte payload and a 124-byte step
                        // including the prefix.
                        val payloadLen = l + 20L
                        val stepLen = 4 + payloadLen
                        // An incomplete record is neither counted nor stepped over, so the next
                        // tick resumes at its start and re-reads it.
                        if (offset + stepLen > fileLen || !skipFully(input, payloadLen)) { caughtUp = true; break }
                        // Tessellation stage bits (1 and 2) of the stage mask.
                        if (mask and 0x6 != 0) tessellation = true
                        // Records before fromOffset are still walked, moving the offset and
                        // setting tessellation, but not counted.
                        if (offset >= fromOffset) { entries++; bytes += stepLen }
                        offset += stepLen
                    }
                }
            } catch (_: Exception) {
                // IO error — retry next tick
                caughtUp = false
            }
            // Published even on the tick that sets stopped, so the last result stays visible.
            this.caughtUp = caughtUp
            latest = Scan(entries, bytes, if (tessellation) true else if (caughtUp) false else null)
        }

        companion object {
            private const val HEADER_SIZE = 12
        }
    }

    /** Read exactly buf.size bytes; false at EOF. */
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var n = 0
        while (n < buf.size) {
            val r = input.read(buf, n, buf.size - n)
            if (r < 0) return false
            n += r
        }
        return true
    }

    /** Skip exactly [bytes]; false at EOF. InputStream.skip may return short — loop it out. */
    private fun skipFully(input: InputStream, bytes: Long): Boolean {
        var remaining = bytes
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            // skip() can return 0 before EOF. Reading one byte tells a stall apart from EOF and
            // still makes progress.
            if (skipped <= 0) { if (input.read() < 0) return false; remaining-- }
            else remaining -= skipped
        }
        return true
    }

    /**
     * Little-endian 32-bit read. Masking each byte with 0xFF stops sign extension, so bytes 01 00
     * 00 80 give 0x80000001.
     */
    private fun le32(bytes: ByteArray, i: Int): Long =
        (bytes[i].toLong() and 0xFF) or ((bytes[i + 1].toLong() and 0xFF) shl 8) or
            ((bytes[i + 2].toLong() and 0xFF) shl 16) or ((bytes[i + 3].toLong() and 0xFF) shl 24)

    /** Fallback bytes-per-entry when neither a scan nor a fixed entry size is available. */
    private const val DEFAULT_ENTRY_BYTES = 256.0
    /** Upper bound for a record's payload size; larger values are treated as corrupt. */
    private const val MAX_PLAUSIBLE_ENTRY = 1 shl 20
}
