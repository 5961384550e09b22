// Stands in for libarchive's cabinet reader (a native library that is not part of this project),
// which unpacks redistributable installers' cabinets: it reads stored and MSZIP folders with
// java.util.zip and skips the members of LZX and Quantum folders.
package app.jalmetra.gamefixes

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Inflater

/**
 * Unpacks the members of a Microsoft cabinet: those of stored and MSZIP folders, with
 * java.util.zip; members of LZX and Quantum folders are left out.
 */
object LibarchiveCabEntryExtractor {
    private const val WINDOW = 32 * 1024

    /**
     * Unpacks the members of [cabinet] into [target], at most [budget] bytes in all; returns each
     * member's name with its file.
     */
    fun extractAll(cabinet: File, target: File, budget: Long): List<Pair<String, File>> {
        val bytes = cabinet.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val folders = b.getShort(26).toInt() and 0xFFFF
        val files = b.getShort(28).toInt() and 0xFFFF
        val flags = b.getShort(30).toInt() and 0xFFFF
        var at = 36
        var folderReserve = 0
        var dataReserve = 0
        if (flags and 4 != 0) {
            val headerReserve = b.getShort(at).toInt() and 0xFFFF
            folderReserve = bytes[at + 2].toInt() and 0xFF
            dataReserve = bytes[at + 3].toInt() and 0xFF
            at += 4 + headerReserve
        }
        // The names of a previous and a next cabinet of a set.
        repeat((if (flags and 1 != 0) 2 else 0) + (if (flags and 2 != 0) 2 else 0)) {
            while (bytes[at] != 0.toByte()) at++
            at++
        }
        val data = HashMap<Int, ByteArray?>()
        val folderAt = IntArray(folders) { at + it * (8 + folderReserve) }
        fun folder(index: Int): ByteArray? = data.getOrPut(index) {
            val start = folderAt[index]
            unpackFolder(bytes, b.getInt(start), b.getShort(start + 4).toInt() and 0xFFFF, b.getShort(start + 6).toInt() and 0xF, dataReserve)
        }
        val result = ArrayList<Pair<String, File>>()
        var left = budget
        var entry = b.getInt(16)
        repeat(files) {
            val size = b.getInt(entry).toLong() and 0xFFFFFFFFL
            val offset = b.getInt(entry + 4)
            val index = b.getShort(entry + 8).toInt() and 0xFFFF
            var end = entry + 16
            while (bytes[end] != 0.toByte()) end++
            val name = String(bytes, entry + 16, end - entry - 16, Charsets.ISO_8859_1)
            entry = end + 1
            val content = if (index < folders) folder(index) else null
            if (content == null || offset + size > content.size || size > left) return@repeat
            left -= size
            val file = File(target, name.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != ".." }.joinToString("/"))
            file.parentFile?.mkdirs()
            file.writeBytes(content.copyOfRange(offset, (offset + size).toInt()))
            result += name to file
        }
        return result
    }

    // The folder's members back to back; null for a compression this stand-in does not know.
    private fun unpackFolder(bytes: ByteArray, start: Int, blocks: Int, compression: Int, reserve: Int): ByteArray? {
        if (compression != 0 && compression != 1) return null
        val out = java.io.ByteArrayOutputStream()
        var at = start
        var history: ByteArray? = null
        repeat(blocks) {
            val stored = (bytes[at + 4].toInt() and 0xFF) or ((bytes[at + 5].toInt() and 0xFF) shl 8)
            val plain = (bytes[at + 6].toInt() and 0xFF) or ((bytes[at + 7].toInt() and 0xFF) shl 8)
            val blockAt = at + 8 + reserve
            if (compression == 0) {
                out.write(bytes, blockAt, stored)
            } else {
                // MSZIP: "CK", then a deflate block that may refer to the last 32 KiB of the folder.
                val inflater = Inflater(true)
                history?.let { inflater.setDictionary(it) }
                inflater.setInput(bytes, blockAt + 2, stored - 2)
                val block = ByteArray(plain)
                var done = 0
                while (done < plain && !inflater.finished()) {
                    val n = inflater.inflate(block, done, plain - done)
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    done += n
                }
                inflater.end()
                out.write(block, 0, done)
                val joined = (history ?: ByteArray(0)) + block.copyOf(done)
                history = joined.copyOfRange(maxOf(0, joined.size - WINDOW), joined.size)
            }
            at = blockAt + stored
        }
        return out.toByteArray()
    }
}
