/*
 * Reads a bundle laid out as a 28-byte header (magic bytes, an "fdir" tag at byte 16 and a
 * big-endian directory length at byte 20), then the directory, then a 12-byte "blob" header and
 * the blob data. The companion's open validates this layout through a FileChannel and builds a map
 * from each name to an absolute file offset and size. Each entry stream then reads with positional
 * channel reads, so streams never move each other's position. Directory paths derived from entry
 * names answer exists and listFiles, and close shuts the channel that every stream shares.
 */
package app.jalmetra.html5.packed

import app.jalmetra.html5.fingerprint.DirectoryRef
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/** Reads `c3ab` bundles. */
class C3Bundle private constructor(
    private val channel: FileChannel,
    private val entries: Map<String, Entry>,
) : PackedArchive, DirectoryRef {

    /**
     * Offset is absolute in the file, being the blob data start plus the directory's relative
     * offset.
     */
    private class Entry(val offset: Long, val size: Long)

    /**
     * Holds "" for the root plus every proper ancestor of each entry name; "a/b/c.js" adds "a/b"
     * and "a".
     */
    private val dirs: Set<String> =
        buildSet {
            add("")
            entries.keys.forEach { name ->
                var idx = name.lastIndexOf('/')
                while (idx > 0) {
                    add(name.substring(0, idx))
                    // Searching from just before the slash already used moves one level up; the
                    // loop ends once no earlier slash is found.
                    idx = name.lastIndexOf('/', idx - 1)
                }
            }
        }

    override fun size(name: String): Long? = entries[name]?.size

    override fun open(name: String): InputStream? {
        val e = entries[name] ?: return null
        return EntryStream(e.offset, e.offset + e.size)
    }

    override fun names(): Sequence<String> = entries.keys.asSequence()

    /**
     * Leading and trailing slashes are dropped, so "/img/" matches the derived directory "img" and
     * "/" matches the root "".
     */
    override fun exists(relPath: String): Boolean =
        relPath.trim('/').let { entries.containsKey(it) || dirs.contains(it) }

    override fun listFiles(relPath: String): List<String> {
        // Both "." and an empty path mean the root, whose empty prefix matches every name.
        val dir = relPath.trim('/').let { if (it == ".") "" else it }
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        // Files and derived directories are cut to their first segment below the prefix, so
        // "a/b/c.js" listed under "a" gives "b". The length check drops the directory itself, and
        // distinct merges entries that share a subdirectory.
        return (entries.keys.asSequence() + dirs.asSequence())
            .filter { it.length > prefix.length && it.startsWith(prefix) }
            .map { it.substring(prefix.length).substringBefore('/') }
            .distinct()
            .toList()
    }

    /**
     * A read or decoding failure returns null, the same as a missing entry.
     */
    override fun readText(relPath: String): String? = runCatching {
        open(relPath.trim('/'))?.use { InputStreamReader(it, Charsets.UTF_8).readText() }
    }.getOrNull()

    override fun close() {
        channel.close()
    }

    /**
     * Covers bytes from pos up to end on the shared channel; pos grows with each read and stays at
     * or below end.
     */
    private inner class EntryStream(private var pos: Long, private val end: Long) : InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (pos >= end) return -1
            // The read is clamped to the bytes left in the entry, so it never runs into the next
            // entry; the result fits in Int because len does.
            val want = minOf(len.toLong(), end - pos).toInt()
            val n = channel.read(ByteBuffer.wrap(b, off, want), pos)
            // A zero or failed read from the channel ends the stream.
            if (n <= 0) return -1
            pos += n
            return n
        }

        override fun skip(n: Long): Long {
            // A negative n skips nothing, and a skip stops at end.
            val step = n.coerceIn(0, end - pos)
            pos += step
            return step
        }

        /**
         * The count is capped at Int.MAX_VALUE for entries larger than an Int can hold.
         */
        override fun available(): Int = (end - pos).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    companion object {
        private val MAGIC = "c3ab".toByteArray(Charsets.US_ASCII)
        private val FDIR = "fdir".toByteArray(Charsets.US_ASCII)
        private val BLOB = "blob".toByteArray(Charsets.US_ASCII)
        /**
         * Caps the directory because it is read into one byte array.
         */
        private const val MAX_DIR_SIZE = 64L * 1024 * 1024

        /**
         * Only the four magic bytes are checked, and any I/O failure counts as not a bundle.
         */
        fun isBundle(file: File): Boolean {
            if (!file.isFile) return false
            return runCatching {
                FileInputStream(file).use { input ->
                    val hdr = ByteArray(MAGIC.size)
                    input.read(hdr) == hdr.size && hdr.contentEquals(MAGIC)
                }
            }.getOrDefault(false)
        }

        @Throws(IOException::class)
        fun open(file: File): C3Bundle {
            // A parse failure closes the channel; on success, the returned bundle owns it.
            val channel = RandomAccessFile(file, "r").channel
            return try {
                parse(channel)
            } catch (e: Throwable) {
                channel.close()
                throw e
            }
        }

        private fun parse(channel: FileChannel): C3Bundle {
            val size = channel.size()
            val header = readAt(channel, 0, 28)
            if (!startsWith(header, MAGIC)) {
                throw IOException("not a c3ab bundle")
            }
            if (!startsWith(header, FDIR, 16)) {
                throw IOException("c3ab: missing fdir chunk")
            }
            val dirSize = header.getLong(20)
            val dirOff = 28L
            // The directory and the 12-byte blob header must both fit in the file.
            if (dirSize < 4 || dirSize > MAX_DIR_SIZE || dirOff + dirSize + 12 > size) {
                throw IOException("c3ab: bad dir size $dirSize")
            }
            var blobOff = dirOff + dirSize
            val blobHdr = readAt(channel, blobOff, 12)
            if (!startsWith(blobHdr, BLOB)) {
                throw IOException("c3ab: missing blob chunk")
            }
            val blobSize = blobHdr.getLong(4)
            // Entry offsets count from the first byte after the blob header.
            blobOff += 12
            if (blobSize < 0 || blobOff + blobSize > size) {
                throw IOException("c3ab: blob overruns file")
            }
            val dir = readAt(channel, dirOff, dirSize.toInt())
            val count = dir.getInt(0)
            var p = 4
            val entries = HashMap<String, Entry>()
            // Each record has 37 fixed bytes: 8 bytes not read here, then offset, raw length,
            // stored length, one codec byte and the name length, followed by the UTF-8 name.
            repeat(count) {
                if (p + 37 > dir.size) {
                    throw IOException("c3ab: truncated dir")
                }
                val off = dir.getLong(p + 8)
                val rawLen = dir.getLong(p + 16)
                val storedLen = dir.getLong(p + 24)
                val codec = dir[p + 32]
                val nameLen = dir.getInt(p + 33)
                if (nameLen < 0) throw IOException("c3ab: bad name length")
                p += 37
                if (p + nameLen > dir.size) {
                    throw IOException("c3ab: bad name length")
                }
                val name = String(dir, p, nameLen, Charsets.UTF_8)
                p += nameLen
                // Only stored entries are accepted: codec 0 with equal raw and stored lengths.
                if (codec != 0.toByte() || rawLen != storedLen) {
                    throw IOException("c3ab: unsupported entry encoding for $name")
                }
                if (off < 0 || storedLen < 0 || off + storedLen > blobSize) {
                    throw IOException("c3ab: entry overruns blob: $name")
                }
                // Rejects empty names, absolute names and any name with a ".." segment.
                if (name.isEmpty() || name.startsWith("/") || name.split('/').contains("..")) {
                    throw IOException("c3ab: unsafe entry name: $name")
                }
                // A repeated name keeps the last record.
                entries[name] = Entry(blobOff + off, storedLen)
            }
            return C3Bundle(channel, entries)
        }

        /**
         * One positional read may fill only part of the buffer, so reads repeat until it is full;
         * reaching end of file throws instead.
         */
        private fun readAt(channel: FileChannel, offset: Long, len: Int): ByteArray {
            val buf = ByteBuffer.allocate(len)
            var pos = offset
            while (buf.hasRemaining()) {
                val n = channel.read(buf, pos)
                if (n <= 0) {
                    throw IOException("c3ab: unexpected EOF at $pos")
                }
                pos += n
            }
            return buf.array()
        }

        private fun startsWith(b: ByteArray, magic: ByteArray, at: Int = 0): Boolean {
            if (b.size < at + magic.size) {
                return false
            }
            for (i in magic.indices) {
                if (b[at + i] != magic[i]) return false
            }
            return true
        }

        private fun ByteArray.getLong(at: Int): Long = ByteBuffer.wrap(this, at, 8).long

        private fun ByteArray.getInt(at: Int): Int = ByteBuffer.wrap(this, at, 4).int
    }
}
