package app.jalmetra.gamefixes

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Microsoft cabinets (`MSCF`) as installers carry them inside their own files: where each one
 * starts, cut out to a file of its own, and its file table set straight for the unpacker.
 */
object CabArchive {
    /** A cabinet inside another file: its first byte and its length. */
    class Location(val offset: Long, val size: Long)

    private val SIGNATURE = byteArrayOf('M'.code.toByte(), 'S'.code.toByte(), 'C'.code.toByte(), 'F'.code.toByte())
    private const val HEADER_BYTES = 36

    /** The cabinets in [file]: each `MSCF` whose header holds (version 1.3, a size that fits, files after it). */
    fun locateAll(file: File): List<Location> {
        val found = ArrayList<Location>()
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            val buffer = ByteArray(1 shl 16)
            var base = 0L
            while (base < length) {
                raf.seek(base)
                val read = raf.read(buffer)
                if (read <= 0) break
                var i = 0
                while (i + SIGNATURE.size <= read) {
                    if (buffer[i] == SIGNATURE[0] && buffer.copyOfRange(i, i + 4).contentEquals(SIGNATURE)) {
                        header(raf, base + i, length)?.let { found += it }
                    }
                    i++
                }
                // The next window overlaps by three bytes, so a signature across the edge is seen.
                base += (read - SIGNATURE.size + 1).coerceAtLeast(1)
            }
        }
        return found.distinctBy { it.offset }
    }

    private fun header(raf: RandomAccessFile, offset: Long, length: Long): Location? {
        if (offset + HEADER_BYTES > length) return null
        val head = ByteArray(HEADER_BYTES)
        raf.seek(offset)
        raf.readFully(head)
        val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        val size = b.getInt(8).toLong() and 0xFFFFFFFFL
        val filesAt = b.getInt(16).toLong() and 0xFFFFFFFFL
        val valid = b.getInt(4) == 0 && head[24].toInt() == 3 && head[25].toInt() == 1 &&
            size >= HEADER_BYTES && offset + size <= length && filesAt in HEADER_BYTES until size
        return if (valid) Location(offset, size) else null
    }

    /** Copies the cabinet at [location] of [source] to [target]. */
    fun slice(source: File, location: Location, target: File) {
        target.parentFile?.mkdirs()
        RandomAccessFile(source, "r").use { raf ->
            raf.seek(location.offset)
            target.outputStream().use { out ->
                val buffer = ByteArray(1 shl 16)
                var left = location.size
                while (left > 0) {
                    val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    left -= read
                }
            }
        }
    }

    /**
     * Collapses aliased entries of the cabinet's file table: an entry that names the same bytes
     * (folder, offset, size) as an earlier one is dropped, so each member is unpacked once.
     * True when the table changed.
     */
    fun normalizeFileTable(cabinet: File): Boolean {
        val bytes = cabinet.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val filesAt = b.getInt(16)
        val count = b.getShort(28).toInt() and 0xFFFF
        val kept = ArrayList<ByteArray>()
        val seen = HashSet<Triple<Int, Int, Int>>()
        var at = filesAt
        repeat(count) {
            val end = (at + 16 until bytes.size).firstOrNull { bytes[it] == 0.toByte() } ?: return false
            val entry = bytes.copyOfRange(at, end + 1)
            if (seen.add(Triple(b.getShort(at + 8).toInt() and 0xFFFF, b.getInt(at + 4), b.getInt(at)))) kept += entry
            at = end + 1
        }
        if (kept.size == count) return false
        // The folders point at their data by absolute offsets, so the shorter table leaves a gap only.
        var write = filesAt
        for (entry in kept) {
            entry.copyInto(bytes, write)
            write += entry.size
        }
        b.putShort(28, kept.size.toShort())
        cabinet.writeBytes(bytes)
        return true
    }
}
