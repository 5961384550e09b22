package app.jalmetra.service.epic.manifest

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Inflater

// ---- FString read/write ----

internal fun readFString(buffer: ByteBuffer): String {
    // Both lengths count the null terminator. 4 means three ASCII bytes plus 0, -3 means two
    // UTF-16LE chars (4 bytes) plus a 2-byte 0, and zero means empty.
    val length = buffer.int
    return when {
        // The length is negated as a Long, so Int.MIN_VALUE does not overflow.
        length < 0 -> {
            // UTF-16LE, negative length = character count
            val byteCount = -length.toLong() * 2
            if (byteCount > buffer.remaining()) throw BufferUnderflowException()
            val bytes = ByteArray((byteCount - 2).toInt())
            buffer.get(bytes)
            buffer.position(buffer.position() + 2) // null terminator
            String(bytes, Charsets.UTF_16LE)
        }
        length > 0 -> {
            // ASCII
            if (length > buffer.remaining()) throw BufferUnderflowException()
            val bytes = ByteArray(length - 1)
            buffer.get(bytes)
            buffer.position(buffer.position() + 1) // null terminator
            String(bytes, Charsets.US_ASCII)
        }
        else -> ""
    }
}

internal fun writeFString(buffer: ByteBuffer, value: String) {
    if (value.isEmpty()) {
        buffer.putInt(0)
        return
    }
    // Any non-ASCII char makes the whole string UTF-16LE, e.g. "hé" is written with length -3.
    val isWide = value.any { it.code >= 128 }
    if (isWide) {
        val utf16 = value.toByteArray(Charsets.UTF_16LE)
        buffer.putInt(-(utf16.size / 2 + 1))
        buffer.put(utf16)
        buffer.put(0); buffer.put(0) // null terminator (2 bytes for UTF-16)
    } else {
        val ascii = value.toByteArray(Charsets.US_ASCII)
        buffer.putInt(ascii.size + 1)
        buffer.put(ascii)
        buffer.put(0) // null terminator
    }
}

// ---- binary manifest ----

/** A chunk of the manifest's data list: where it lives on the CDN and how to check it. */
class ChunkInfo(
    val guid: IntArray,
    val hash: Long,
    val shaHash: ByteArray,
    val groupNum: Int,
    val windowSize: Int,
    val fileSize: Long,
) {
    /** The same text as [ChunkPart.guidStr], so a file's parts find their chunk. */
    val guidStr: String by lazy { guid.joinToString("-") { String.format("%08x", it) } }

    /** The chunk's path under the CDN's cloud folder, e.g. "ChunksV4/07/00A1…_0000000100000002….chunk". */
    fun getPath(chunkDir: String): String =
        "$chunkDir/%02d/%016X_%s.chunk".format(groupNum, hash, guid.joinToString("") { String.format("%08X", it) })
}

/** A file of the build: its name, its SHA-1 and the chunk parts it is made of, in order. */
class FileManifest(
    val filename: String,
    val hash: ByteArray,
    val chunkParts: List<ChunkPart>,
) {
    val fileSize: Long get() = chunkParts.sumOf { it.size }
}

/**
 * An Epic build manifest read from its binary form: a header (magic 0x44BEC00C, sizes, the
 * body's SHA-1, whether the body is zlib-compressed, the version), then the body's meta, chunk
 * data list, file manifest list and custom fields. Numbers are little-endian.
 */
class EpicManifest(
    val version: Int,
    val appName: String,
    val buildVersion: String,
    val launchExe: String,
    val launchCommand: String,
    val chunks: List<ChunkInfo>,
    val files: List<FileManifest>,
    val customFields: CustomFields,
) {
    /** The CDN folder of this manifest's chunks, by the manifest version. */
    val chunkDir: String
        get() = when {
            version >= 15 -> "ChunksV4"
            version >= 6 -> "ChunksV3"
            version >= 3 -> "ChunksV2"
            else -> "Chunks"
        }

    companion object {
        private const val MAGIC = 0x44BEC00C

        fun read(bytes: ByteArray): EpicManifest {
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(header.int == MAGIC) { "Not an Epic manifest" }
            val headerSize = header.int
            val sizeUncompressed = header.int
            val sizeCompressed = header.int
            val sha = ByteArray(20).also { header.get(it) }
            val compressed = header.get().toInt() and 1 != 0
            val version = header.int
            val stored = bytes.copyOfRange(headerSize, headerSize + if (compressed) sizeCompressed else sizeUncompressed)
            val body = if (compressed) inflate(stored, sizeUncompressed) else stored
            require(MessageDigest.getInstance("SHA-1").digest(body).contentEquals(sha)) { "Manifest body failed its SHA-1 check" }
            val buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)

            // Meta
            var start = buffer.position()
            var size = buffer.int
            val metaVersion = buffer.get().toInt()
            buffer.int // feature level
            buffer.get() // is file data
            buffer.int // app id
            val appName = readFString(buffer)
            val buildVersion = readFString(buffer)
            val launchExe = readFString(buffer)
            val launchCommand = readFString(buffer)
            repeat(buffer.int) { readFString(buffer) } // prerequisite ids
            repeat(3) { readFString(buffer) } // prerequisite name, path, arguments
            if (metaVersion >= 1) readFString(buffer) // build id
            buffer.position(start + size)

            // Chunk data list
            start = buffer.position()
            size = buffer.int
            buffer.get() // version
            val chunkCount = buffer.int
            val guids = List(chunkCount) { IntArray(4) { buffer.int } }
            val hashes = List(chunkCount) { buffer.long }
            val shas = List(chunkCount) { ByteArray(20).also { buffer.get(it) } }
            val groups = List(chunkCount) { buffer.get().toInt() and 0xFF }
            val windows = List(chunkCount) { buffer.int }
            val fileSizes = List(chunkCount) { buffer.long }
            val chunks = List(chunkCount) { ChunkInfo(guids[it], hashes[it], shas[it], groups[it], windows[it], fileSizes[it]) }
            buffer.position(start + size)

            // File manifest list
            start = buffer.position()
            size = buffer.int
            buffer.get() // version
            val fileCount = buffer.int
            val names = List(fileCount) { readFString(buffer) }
            repeat(fileCount) { readFString(buffer) } // symlink targets
            val fileShas = List(fileCount) { ByteArray(20).also { buffer.get(it) } }
            repeat(fileCount) { buffer.get() } // flags
            repeat(fileCount) { repeat(buffer.int) { readFString(buffer) } } // install tags
            val parts = List(fileCount) {
                var fileOffset = 0L
                List(buffer.int) {
                    val partStart = buffer.position()
                    val partSize = buffer.int
                    val part = ChunkPart(IntArray(4) { buffer.int }, buffer.int.toLong() and 0xFFFFFFFFL, buffer.int.toLong() and 0xFFFFFFFFL, fileOffset)
                    buffer.position(partStart + partSize)
                    fileOffset += part.size
                    part
                }
            }
            val files = List(fileCount) { FileManifest(names[it], fileShas[it], parts[it]) }
            buffer.position(start + size)

            return EpicManifest(version, appName, buildVersion, launchExe, launchCommand, chunks, files, CustomFields.read(buffer))
        }

        private fun inflate(data: ByteArray, size: Int): ByteArray {
            val inflater = Inflater()
            try {
                inflater.setInput(data)
                val out = ByteArray(size)
                var done = 0
                while (done < size && !inflater.finished()) {
                    val n = inflater.inflate(out, done, size - done)
                    if (n == 0 && inflater.needsInput()) break
                    done += n
                }
                return out
            } finally {
                inflater.end()
            }
        }
    }
}
