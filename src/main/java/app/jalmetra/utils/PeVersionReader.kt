/*
 * Reads a Windows PE executable and reports its machine type, packed file version, version strings
 * and a hybrid flag taken from the load configuration directory. read wraps the file in a
 * bounds-checked Source, which returns null instead of reading outside the file. parse walks the
 * DOS header, PE header, optional header and section table, then passes them to isHybrid and
 * versionResource. Both of those map RVAs to file offsets through rvaToOffset. parseVersionInfo
 * decodes the raw VS_VERSION_INFO bytes by walking the block tree. Malformed input gives an Info
 * with fewer fields or null; read never throws.
 */
package app.jalmetra.utils

import java.io.File
import java.io.RandomAccessFile

/** Minimal PE reader for fixed version info, version strings and the hybrid marker. */
object PeVersionReader {
    /**
     * fileVersion holds the fixed info's most significant dword in its high 32 bits and the least
     * significant dword in its low 32 bits; strings keeps the order in which keys are first seen.
     */
    data class Info(
        val machine: Int,
        val fileVersion: Long?,
        val strings: Map<String, String>,
        val hybrid: Boolean = false,
    ) {
        /**
         * Takes the top 16 bits, so fileVersion 0x000A00004A610001 gives 10.
         */
        val majorVersion: Int? get() = fileVersion?.ushr(48)?.toInt()
    }

    private interface Source {
        fun bytes(offset: Long, length: Int): ByteArray?
    }

    /**
     * Any Throwable, including I/O errors and out-of-range indexes in u16 or u32, becomes null.
     */
    fun read(file: File): Info? = try {
        RandomAccessFile(file, "r").use { raf -> parse(object : Source {
            val size = raf.length()
            // Reads where offset plus length passes the file length return null, so corrupt
            // offsets end parsing instead of yielding garbage.
            override fun bytes(offset: Long, length: Int): ByteArray? = if (offset >= 0 && length >= 0 && offset + length <= size) ByteArray(length).also { data -> raf.seek(offset); raf.readFully(data) } else null
        }) }
    } catch (e: Throwable) { null }

    private fun parse(source: Source): Info? {
        val dos = source.bytes(0, 64) ?: return null
        if (dos[0].toInt() != 'M'.code || dos[1].toInt() != 'Z'.code) return null
        // The PE header offset is the dword at 0x3c of the DOS header.
        val peOffset = u32(dos, 0x3c)
        // The 24 bytes are the four-byte PE signature followed by the 20-byte COFF header.
        val header = source.bytes(peOffset, 24) ?: return null
        if (u32(header, 0) != 0x4550L) return null
        val machine = u16(header, 4)
        val sections = u16(header, 6)
        val optionalSize = u16(header, 20)
        // More than 96 sections is treated as malformed, and only the machine type is kept.
        if (sections > 96) return Info(machine, null, emptyMap())
        val optionalOffset = peOffset + 24
        val optional = source.bytes(optionalOffset, optionalSize) ?: return Info(machine, null, emptyMap())
        // Each section header is 40 bytes.
        val table = source.bytes(optionalOffset + optionalSize, sections * 40) ?: return Info(machine, null, emptyMap())
        // Each lookup runs isolated, so a broken load config does not lose the version data, and
        // the reverse.
        val hybrid = runCatching { isHybrid(source, optional, table, sections) }.getOrDefault(false)
        val resource = runCatching { versionResource(source, optional, table, sections) }.getOrNull() ?: return Info(machine, null, emptyMap(), hybrid)
        return parseVersionInfo(machine, resource).copy(hybrid = hybrid)
    }

    private fun isHybrid(source: Source, optional: ByteArray, table: ByteArray, sections: Int): Boolean {
        // Requires the PE32+ magic 0x20b, more than 10 data directories, and an optional header
        // long enough to read directory 10 at offset 192.
        if (optional.size < 2 || u16(optional, 0) != 0x20b || optional.size < 200 || u32(optional, 108) <= 10) return false
        val rva = u32(optional, 192); if (rva == 0L) return false
        val base = rvaToOffset(rva, table, sections) ?: return false
        // The load config starts with its own size, which must reach 208 to cover the 8 bytes read
        // at offset 200.
        val size = source.bytes(base, 4) ?: return false; if (u32(size, 0) < 208) return false
        val entry = source.bytes(base + 200, 8) ?: return false
        return u32(entry, 0) != 0L || u32(entry, 4) != 0L
    }

    private fun versionResource(source: Source, optional: ByteArray, table: ByteArray, sections: Int): ByteArray? {
        if (optional.size < 2) return null
        // The directory count and the data directory array sit at different offsets in PE32
        // (0x10b) and PE32+ (0x20b).
        val (countOffset, dirOffset) = when (u16(optional, 0)) { 0x10b -> 92 to 96; 0x20b -> 108 to 112; else -> return null }
        // The resource table is directory index 2 at dirOffset + 16, so at least 3 directories and
        // 24 bytes are needed.
        if (optional.size < dirOffset + 24 || u32(optional, countOffset) < 3) return null
        val rva = u32(optional, dirOffset + 16); if (rva == 0L) return null
        val root = rvaToOffset(rva, table, sections) ?: return null
        // Entries are pairs of (name or ID, offset with flag), and type ID 16 is the version
        // resource type.
        val resourceType = directoryEntries(source, root)?.firstOrNull { it.first == 16L } ?: return null
        // Name and language levels: take the first entry pointing to a subdirectory, then the first leaf
        val versionId = subdirectory(source, root, resourceType.second)?.firstOrNull { it.second and 0x8000_0000L != 0L } ?: return null
        // A clear high bit marks a data entry rather than another directory.
        val language = subdirectory(source, root, versionId.second)?.firstOrNull { it.second and 0x8000_0000L == 0L } ?: return null
        // The data entry holds an RVA, a size, a code page and a reserved dword; its offset is
        // relative to the resource root.
        val leaf = source.bytes(root + language.second, 16) ?: return null
        val dataOffset = rvaToOffset(u32(leaf, 0), table, sections) ?: return null
        // The size is capped at 64 KiB, and the result is null if the data runs past the end of
        // the file.
        return source.bytes(dataOffset, minOf(u32(leaf, 4), 65536L).toInt())
    }

    /**
     * The low 31 bits are an offset from the resource root; a leaf entry yields null.
     */
    private fun subdirectory(source: Source, root: Long, entry: Long): List<Pair<Long, Long>>? =
        if (entry and 0x8000_0000L != 0L) directoryEntries(source, root + (entry and 0x7fff_ffffL)) else null

    private fun directoryEntries(source: Source, offset: Long): List<Pair<Long, Long>>? {
        val h = source.bytes(offset, 16) ?: return null
        // Named and ID entry counts are stored separately at offsets 12 and 14; a sum over 4096 is
        // rejected.
        val count = u16(h, 12) + u16(h, 14); if (count > 4096) return null
        val e = source.bytes(offset + 16, count * 8) ?: return null
        return List(count) { u32(e, it * 8) to u32(e, it * 8 + 4) }
    }

    private fun rvaToOffset(rva: Long, table: ByteArray, sections: Int): Long? {
        repeat(sections) { i ->
            val o = i * 40
            val virtualSize = u32(table, o + 8); val virtualAddress = u32(table, o + 12)
            val rawSize = u32(table, o + 16); val rawPointer = u32(table, o + 20)
            // The range spans the larger of the virtual and raw sizes; with VA 0x1000, raw size
            // 0x400 and raw pointer 0x600, RVA 0x1100 maps to 0x700. A hit past the raw data
            // returns null without checking later sections.
            if (rva in virtualAddress..(virtualAddress + maxOf(virtualSize, rawSize) - 1))
                return (rva - virtualAddress).takeIf { it < rawSize }?.let { rawPointer + it }
        }
        return null
    }

    /**
     * Each node has a total length, a value length, a type, a NUL-terminated UTF-16 key, a
     * 4-aligned value and then its children.
     */
    private class Block(val key: String, val type: Int, val valueOffset: Int, val valueLength: Int, val childrenOffset: Int, val end: Int)
    private fun block(data: ByteArray, start: Int, limit: Int): Block? {
        var p = start + 6; if (p > limit) return null
        val total = u16(data, start); if (total < 6) return null
        /**
         * end is clipped to the parent's limit, so an oversized length cannot read past the
         * parent.
         */
        val end = minOf(start + total, limit); val valueLength = u16(data, start + 2); val type = u16(data, start + 4)
        val key = StringBuilder(); while (p + 1 < end) { val c = u16(data, p); p += 2; if (c == 0) break; key.append(c.toChar()) }
        /**
         * For type 1 the length counts UTF-16 units, so it is doubled to get bytes.
         */
        val value = align4(p); val byteLength = if (type == 1) valueLength * 2 else valueLength
        return Block(key.toString(), type, value, byteLength, minOf(align4(value + byteLength), end), end)
    }
    private fun children(data: ByteArray, parent: Block): List<Block> {
        val out = mutableListOf<Block>(); var p = parent.childrenOffset
        // A block that fails to parse ends the list; because total is at least 6, the loop always
        // advances.
        while (p < parent.end) { val b = block(data, p, parent.end) ?: break; out += b; p = align4(b.end) }
        return out
    }
    private fun parseVersionInfo(machine: Int, data: ByteArray): Info {
        val root = block(data, 0, data.size) ?: return Info(machine, null, emptyMap())
        if (root.key != "VS_VERSION_INFO") return Info(machine, null, emptyMap())
        // 52 is the size of the fixed info; the words at +8 and +12 are packed into one Long, so
        // 0x000A0000 and 0x4A610001 give 0x000A00004A610001.
        val fixed = if (root.valueLength >= 52 && root.valueOffset + 52 <= data.size && u32(data, root.valueOffset) == 0xfeef04bdL) ((u32(data, root.valueOffset + 8) shl 32) or u32(data, root.valueOffset + 12)) else null
        val strings = linkedMapOf<String, String>()
        // StringFileInfo holds one table per language, and each table holds String entries;
        // putIfAbsent keeps the earliest table's value for a repeated key.
        children(data, root).filter { it.key == "StringFileInfo" }.forEach { info ->
            children(data, info).forEach { table -> children(data, table).forEach { strings.putIfAbsent(it.key, utf16z(data, it.valueOffset, it.end)) } }
        }
        return Info(machine, fixed, strings)
    }
    /**
     * Stops at NUL or at limit, then trims whitespace.
     */
    private fun utf16z(data: ByteArray, start: Int, limit: Int): String { val s = StringBuilder(); var p = start; while (p + 1 < limit) { val c = u16(data, p); if (c == 0) break; s.append(c.toChar()); p += 2 }; return s.toString().trim() }
    /**
     * Both u16 and u32 read little-endian.
     */
    private fun u16(data: ByteArray, i: Int) = (data[i].toInt() and 255) or ((data[i + 1].toInt() and 255) shl 8)
    private fun u32(data: ByteArray, i: Int) = (data[i].toLong() and 255L) or ((data[i + 1].toLong() and 255L) shl 8) or ((data[i + 2].toLong() and 255L) shl 16) or ((data[i + 3].toLong() and 255L) shl 24)
    /**
     * Rounds up to a multiple of 4, so 37 becomes 40.
     */
    private fun align4(i: Int) = (i + 3) and 3.inv()
}
