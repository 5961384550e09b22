package app.jalmetra.shadercache

import java.io.File
import java.io.RandomAccessFile

/**
 * Fossilize's archive format (`.foz`): a 16-byte header, then records of a 40-character name
 * (24 hex digits of tag, 16 of hash), a 16-byte payload header (stored size, compression, CRC,
 * payload size, little-endian) and the stored bytes.
 */
internal object FozArchive {
    /** The magic `\x81FOSSILIZEDB`, three reserved bytes and the format version. */
    val HEADER: ByteArray = byteArrayOf(0x81.toByte()) + "FOSSILIZEDB".toByteArray(Charsets.US_ASCII) + byteArrayOf(0, 0, 0, 6)

    private const val NAME_BYTES = 40

    /** The names of the records of [file], in order; none when it is no archive. A cut-off record ends the list. */
    fun names(file: File): List<String> {
        if (!file.isFile) return emptyList()
        return RandomAccessFile(file, "r").use { raf ->
            val head = ByteArray(HEADER.size)
            if (raf.length() < head.size) return emptyList()
            raf.readFully(head)
            if (!head.copyOf(12).contentEquals(HEADER.copyOf(12))) return emptyList()
            val names = ArrayList<String>()
            val record = ByteArray(NAME_BYTES + 16)
            while (raf.filePointer + record.size <= raf.length()) {
                raf.readFully(record)
                val stored = (record[40].toLong() and 0xFF) or ((record[41].toLong() and 0xFF) shl 8) or
                    ((record[42].toLong() and 0xFF) shl 16) or ((record[43].toLong() and 0xFF) shl 24)
                if (raf.filePointer + stored > raf.length()) break
                names += String(record, 0, NAME_BYTES, Charsets.US_ASCII)
                raf.seek(raf.filePointer + stored)
            }
            names
        }
    }
}
