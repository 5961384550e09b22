package app.jalmetra.service.ubisoft

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Reader for NSIS installers (Nullsoft Scriptable Install System).
 *
 * Finds the installer's first header, unpacks the installer header behind it and
 * lists the files its script extracts, together with where each file's block lives.
 * Nothing here runs or emulates the installer's script — files are pulled out of
 * their blocks, raw Deflate only.
 */
class NsisReader(private val source: ByteSource, private val scanLimit: Long = 16 * 1024 * 1024) {

    /** Everything listed and located, but nothing pulled out of the file yet. */
    class Archive(
        private val firstHeaderOffset: Long,
        /** Start of the data section, which entry offsets are relative to. */
        val dataStart: Long,
        private val unicode: Boolean,
        val entries: List<Entry>,
    )

    /** One file. [dataOffset] is relative to the data section — see [Archive.dataStart]. */
    data class Entry(
        val name: String,
        /** The output folder set before this file; empty if none was set. */
        private val outPath: String,
        val dataOffset: Long,
    ) {
        /**
         * True only when neither the folder nor the name holds a separator of either kind; an
         * empty folder counts as root.
         */
        val isRootLevel: Boolean
            get() = !outPath.contains('\\') && !outPath.contains('/')
                && !name.contains('\\') && !name.contains('/')
    }

    fun open(): Archive {
        val firstHeader = findFirstHeader()

        // The first header is 28 bytes and holds the unpacked header size at 20;
        // the installer header follows it, prefixed by its packed size word.
        val head = source.read(firstHeader, 28)
        // A size at or above 2^31 turns negative here and fails the range check below.
        val uncompressedSize = u32(head, 20).toInt()
        // At least 64 bytes so parseHeader's table fields at 20..31 lie inside the header; at most
        // 64 MB.
        check(uncompressedSize in 64..(64 shl 20)) { "Installer header has an unexpected size ($uncompressedSize)" }
        val compressedSize = u32(source.read(firstHeader + 28, 4), 0)
        var header = source.read(
            firstHeader + 32,
            (compressedSize and 0x7FFFFFFF).toInt(),
        )
        // Bit 31 set means the header is deflated.
        if (compressedSize and 0x80000000L != 0L) {
            header = inflate(header, uncompressedSize)
        }
        // Also catches a stored header, or a deflated one that ends early, whose length differs
        // from the declared size.
        check(header.size == uncompressedSize) { "Installer header did not unpack to its declared size" }

        val (unicode, entries) = parseHeader(header)
        return Archive(
            firstHeaderOffset = firstHeader,
            dataStart = firstHeader + 32 + (compressedSize and 0x7FFFFFFF),
            unicode = unicode,
            entries = entries,
        )
    }

    /** The bytes of one entry, decompressed; [limit] guards against oversized blocks. */
    fun extract(archive: Archive, entry: Entry, limit: Int = 64 * 1024 * 1024): ByteArray {
        val word = u32(source.read(archive.dataStart + entry.dataOffset, 4), 0)
        val size = (word and 0x7FFFFFFF).toInt()
        // The mask leaves 31 bits, so only the upper limit can fail here.
        check(size in 0..limit) { "${entry.name}: block is too large ($size)" }
        // For a deflated block this is the packed length; inflate bounds the unpacked output by
        // limit separately.
        val data = source.read(archive.dataStart + entry.dataOffset + 4, size)
        // Bit 31 set means the block is deflated.
        return if (word and 0x80000000L != 0L) inflate(data, limit) else data
    }

    /** Finds the first header by scanning for the 0xDEADBEEF signature followed by the magic. */
    private fun findFirstHeader(): Long {
        val end = minOf(scanLimit, source.size)
        var offset = 0L
        while (offset + 28 <= end) {
            // Full chunks are 64 KB, a multiple of 512, so probes stay on 512-byte file boundaries
            // and never straddle chunks.
            val chunk = source.read(offset, minOf(1L shl 16, source.size - offset).toInt())
            var i = 0
            while (i + 28 <= chunk.size) {
                if (isFirstHeader(chunk, i)) return offset + i
                i += 512 // only 512-byte boundaries are checked
            }
            offset += chunk.size
        }
        throw IllegalStateException("No NSIS header in the installer")
    }

    private fun isFirstHeader(data: ByteArray, i: Int): Boolean {
        // Signature word 0xDEADBEEF, then the magic string.
        if (u32(data, i + 4) != 0xDEADBEEFL) return false
        for (j in MAGIC.indices) if (data[i + 8 + j] != MAGIC[j]) return false
        return true
    }

    private fun parseHeader(header: ByteArray): Pair<Boolean, List<Entry>> {
        val entriesOffset = u32(header, 20).toInt()
        val entriesCount = u32(header, 24).toInt()
        val stringsOffset = u32(header, 28).toInt()
        // Entries are 28 bytes each; the Long product keeps a large count from overflowing Int.
        check(entriesOffset in header.indices && entriesOffset + entriesCount.toLong() * 28 <= header.size) {
            "Installer header has a malformed entry table"
        }
        check(stringsOffset in 0 until header.size - 1) { "Installer header has a malformed string table" }

        // Two zero bytes at the table start, an empty UTF-16LE string, mark the whole table as
        // Unicode.
        val unicode = header[stringsOffset] == 0.toByte() && header[stringsOffset + 1] == 0.toByte()
        val strings = Strings(header, stringsOffset, unicode)

        val entries = ArrayList<Entry>()
        // Carried forward: each file takes the last folder set before it, or empty before any.
        var outPath = ""
        for (n in 0 until entriesCount) {
            val e = entriesOffset + n * 28
            when (u32(header, e).toInt()) {
                // Opcode 11 with a nonzero second parameter sets the folder the
                // following files land in.
                11 -> {
                    if (u32(header, e + 8) != 0L) outPath = strings[u32(header, e + 4).toInt()]
                }
                // Opcode 20 extracts a file: its name, then its block offset.
                20 -> entries.add(
                    Entry(
                        name = strings[u32(header, e + 8).toInt()],
                        outPath = outPath,
                        dataOffset = u32(header, e + 12),
                    ),
                )
            }
        }
        return unicode to entries
    }

    /** Lazy reads out of the header's concatenated string table (ANSI or UTF-16LE). */
    private class Strings(private val h: ByteArray, private val base: Int, private val unicode: Boolean) {
        operator fun get(i: Int): String {
            val sb = StringBuilder()
            // Indices count characters: in UTF-16LE, index 5 starts at base + 10.
            var p = base + if (unicode) i * 2 else i
            while (true) {
                check(p < h.size) { "Unterminated string in the installer header" }
                val code = if (unicode) {
                    val c = u16(h, p)
                    p += 2
                    c
                } else {
                    val c = h[p].toInt() and 0xFF
                    p += 1
                    c
                }
                if (code == 0) break
                // Codes 1–4 carry a 16-bit parameter; in ANSI strings code 4
                // instead escapes a single literal byte.
                when {
                    // Must precede the 1..4 branch, which would otherwise read a 16-bit parameter
                    // for ANSI code 4.
                    code == 4 && !unicode -> { sb.append((h[p].toInt() and 0xFF).toChar()); p += 1 }
                    code in 1..4 -> {
                        val param = u16(h, p)
                        p += 2
                        when (code) {
                            // The high bit is dropped: 0x8005 prints as $L{5}.
                            1 -> sb.append("\$L{").append(param and 0x7FFF).append('}')
                            2 -> sb.append("\$S{").append(param).append('}')
                            3 -> sb.append("\$V{").append(param and 0x7FFF).append('}')
                            4 -> sb.append(param.toChar())
                        }
                    }
                    else -> sb.append(code.toChar())
                }
            }
            return sb.toString()
        }
    }

    companion object {
        /** "NullsoftInst", which follows the signature word in every first header. */
        private val MAGIC = byteArrayOf(
            'N'.code.toByte(), 'u'.code.toByte(), 'l'.code.toByte(), 'l'.code.toByte(),
            's'.code.toByte(), 'o'.code.toByte(), 'f'.code.toByte(), 't'.code.toByte(),
            'I'.code.toByte(), 'n'.code.toByte(), 's'.code.toByte(), 't'.code.toByte(),
        )

        /**
         * Little-endian, returned as Long so 0xDEADBEEF compares as 3735928559 rather than a
         * negative Int.
         */
        internal fun u32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xFF) or (b[i + 1].toLong() and 0xFF shl 8) or
                (b[i + 2].toLong() and 0xFF shl 16) or (b[i + 3].toLong() and 0xFF shl 24)

        internal fun u16(b: ByteArray, i: Int): Int =
            (b[i].toInt() and 0xFF) or (b[i + 1].toInt() and 0xFF shl 8)

        /** Raw (headerless) deflate — Inflater(nowrap = true). */
        fun inflate(data: ByteArray, limit: Int): ByteArray {
            val inf = Inflater(true)
            try {
                inf.setInput(data)
                val out = ByteArrayOutputStream(minOf(maxOf(data.size * 2, 1024), limit))
                val buf = ByteArray(1 shl 16)
                var needsDummy = false
                while (!inf.finished()) {
                    val n = inf.inflate(buf)
                    if (n > 0) {
                        out.write(buf, 0, n)
                        check(out.size() <= limit) { "Installer entry unpacks past its limit" }
                    } else if (inf.needsInput()) {
                        // One dummy byte is allowed; needing input again means the stream really
                        // ran out.
                        check(!needsDummy) { "Installer entry is truncated" }
                        needsDummy = true
                        // A raw deflate stream ends right at its final block with
                        // nothing after it; Inflater asks for one extra dummy byte.
                        inf.setInput(ByteArray(1))
                    } else {
                        // Inflater returns nothing without needing input only when it wants a
                        // preset dictionary.
                        throw IllegalStateException("Installer entry is not plain Deflate")
                    }
                }
                return out.toByteArray()
            } finally {
                inf.end()
            }
        }
    }
}
