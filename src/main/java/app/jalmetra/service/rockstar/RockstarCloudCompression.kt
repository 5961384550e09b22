/*
 * Packs a plaintext save into a container made of a 22-byte header followed by raw deflate data,
 * and unpacks such a container while checking it. compress streams the input through MD5 and a
 * JZlib deflater, leaves a blank header slot, and fills that slot in once the total size and hash
 * are known. decompress reads and validates the header first, then inflates with java.util.zip,
 * hashing and counting the output as it goes. Both methods delete the output file on any failure,
 * and they free their codec in finally. header and readLittleEndian use the same little-endian
 * field layout, so each reverses the other.
 */
package app.jalmetra.service.rockstar

import com.jcraft.jzlib.Deflater
import com.jcraft.jzlib.JZlib
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

// Rockstar's cloud compression scheme: a custom 22-byte header followed by a
// raw deflate stream. The header records both the plaintext size and the MD5
// of the plaintext.
internal object RockstarCloudCompression {
    // 2 little-endian bytes of format version + 4 little-endian bytes of plaintext size + 16 MD5 bytes.
    private const val HEADER_SIZE = 22

    // The only format version the scheme defines.
    private const val FORMAT_VERSION = 1

    // Largest plaintext size the scheme accepts.
    private const val MAX_PLAIN_SIZE = 0x3FFFFFFL

    /**
     * Size of the chunk used for file reads and for every deflate or inflate output window: 65536
     * bytes.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Plaintext size and lowercase hex MD5, returned by both directions so callers can compare
     * them with cloud metadata.
     */
    class Result(
        val size: Long,
        val md5: String,
    )

    // Deflates the plaintext save file into [out]. The size and MD5 of the
    // plaintext go into the header, so the header is written last, after the
    // whole input has been read to know them. Throws RockstarCloudException when
    // the input cannot be compressed.
    @Throws(RockstarCloudException::class, IOException::class, NoSuchAlgorithmException::class)
    fun compress(plain: File, out: File): Result {
        // Raw DEFLATE (no zlib wrapper).
        val deflater = Deflater(JZlib.Z_BEST_COMPRESSION, 9, 1, JZlib.W_NONE)
        val digest = MessageDigest.getInstance("MD5")
        val input = ByteArray(BUFFER_SIZE)
        val outBuffer = ByteArray(BUFFER_SIZE)
        try {
            try {
                // Opening with "rw" and then calling setLength(0) empties any existing file, so
                // stale bytes never follow the new stream.
                RandomAccessFile(out, "rw").use { raw ->
                    raw.setLength(0)
                    // Zero placeholder, so the deflate output starts at offset 22; it is
                    // overwritten once the size and hash are known.
                    raw.write(ByteArray(HEADER_SIZE))
                    var plainSize = 0L
                    FileInputStream(plain).use { source ->
                        while (true) {
                            val read = source.read(input)
                            if (read < 0) break
                            plainSize += read
                            // Checked after adding the chunk, so the read that crosses 0x3FFFFFF
                            // fails before it is hashed or compressed.
                            if (plainSize > MAX_PLAIN_SIZE) {
                                throw RockstarCloudException(
                                    "Rockstar cloud save ${plain.name}: size $plainSize cannot be compressed",
                                )
                            }
                            digest.update(input, 0, read)
                            // The inner loop drains avail_in before the next read reuses the input
                            // array.
                            deflater.setInput(input, 0, read, false)
                            // Each call fills at most one 64 KiB output window, so a large chunk
                            // may need several passes.
                            while (deflater.avail_in > 0) {
                                deflate(deflater, outBuffer, plain, raw, JZlib.Z_NO_FLUSH)
                            }
                        }
                    }
                    // An empty save cannot be compressed.
                    if (plainSize < 1) {
                        throw RockstarCloudException("Rockstar cloud save ${plain.name}: size $plainSize cannot be compressed")
                    }
                    // Finishing can produce more output than one window holds; Z_OK means data is
                    // still pending, and only Z_STREAM_END ends the stream.
                    while (true) {
                        if (deflate(deflater, outBuffer, plain, raw, JZlib.Z_FINISH) == JZlib.Z_STREAM_END) break
                    }
                    val hash = digest.digest()
                    // Seeks back to overwrite the placeholder; the deflate data after offset 22 is
                    // left unchanged.
                    raw.seek(0)
                    raw.write(header(plainSize, hash))
                    return Result(plainSize, RockstarCloudApi.hex(hash))
                }
            } catch (e: Throwable) {
                // Removes the partial container, then rethrows the original exception unchanged.
                out.delete()
                throw e
            }
        } finally {
            deflater.end()
        }
    }

    /**
     * Gives the deflater a fresh full window on each call and writes only the bytes it produced.
     * For example, if avail_out is 65000 afterwards, 65536 − 65000 = 536 bytes are written. Any
     * status other than Z_OK or Z_STREAM_END aborts the whole compression.
     */
    private fun deflate(
        deflater: Deflater,
        buffer: ByteArray,
        plain: File,
        raw: RandomAccessFile,
        flush: Int,
    ): Int {
        deflater.setOutput(buffer, 0, buffer.size)
        val status = deflater.deflate(flush)
        if (status != JZlib.Z_OK && status != JZlib.Z_STREAM_END) {
            throw RockstarCloudException(
                "Rockstar cloud save ${plain.name}: deflate failed (${deflater.msg ?: status})",
            )
        }
        raw.write(buffer, 0, buffer.size - deflater.avail_out)
        return status
    }

    // Inflates the downloaded blob into [out] and verifies both the header's
    // decompressed size and MD5 against the bytes actually produced.
    @Throws(RockstarCloudException::class, IOException::class, NoSuchAlgorithmException::class)
    fun decompress(blob: File, out: File): Result {
        val header = ByteArray(HEADER_SIZE)
        // nowrap mode, which matches the raw deflate that compress writes with W_NONE.
        val inflater = Inflater(true)
        val digest = MessageDigest.getInstance("MD5")
        try {
            try {
                BufferedInputStream(FileInputStream(blob), DEFAULT_BUFFER_SIZE).use { source ->
                    var got = 0
                    // A single read may return fewer than 22 bytes, so the loop keeps reading
                    // until the header is full or the stream ends.
                    while (got < HEADER_SIZE) {
                        val read = source.read(header, got, HEADER_SIZE - got)
                        if (read < 0) {
                            throw RockstarCloudException("Rockstar cloud save ${blob.name}: truncated header")
                        }
                        got += read
                    }
                    // Example: the bytes 01 00 00 10 00 00 give version 1 and an expected size of
                    // 0x1000 = 4096.
                    val version = readLittleEndian(header, 0, 2)
                    val expectedSize = readLittleEndian(header, 2, 4)
                    if (version != FORMAT_VERSION.toLong()) {
                        throw RockstarCloudException("Rockstar cloud save ${blob.name}: unsupported container version $version")
                    }
                    // Rejects the same sizes that compress refuses, zero and anything above the
                    // maximum, before any output is written.
                    if (expectedSize < 1 || expectedSize > MAX_PLAIN_SIZE) {
                        throw RockstarCloudException("Rockstar cloud save ${blob.name}: bad plain size $expectedSize")
                    }
                    val expectedMd5 = header.copyOfRange(6, HEADER_SIZE)
                    val rawInput = ByteArray(BUFFER_SIZE)
                    val plainOutput = ByteArray(BUFFER_SIZE)
                    var plainSize = 0L
                    BufferedOutputStream(FileOutputStream(out), DEFAULT_BUFFER_SIZE).use { sink ->
                        while (!inflater.finished()) {
                            // More input is read only when the inflater has used up its buffer;
                            // end of file before finished() means the stream is cut short.
                            if (inflater.needsInput()) {
                                val read = source.read(rawInput)
                                if (read < 0) {
                                    throw RockstarCloudException("Rockstar cloud save ${blob.name}: truncated deflate stream")
                                }
                                inflater.setInput(rawInput, 0, read)
                            }
                            val produced = try {
                                inflater.inflate(plainOutput)
                            } catch (e: DataFormatException) {
                                throw RockstarCloudException(
                                    "Rockstar cloud save ${blob.name}: inflate failed (${e.message})",
                                    cause = e,
                                )
                            }
                            // Without this check, a state with no output, no end and no demand for
                            // input would loop forever.
                            if (produced == 0 && !inflater.finished() && !inflater.needsInput()) {
                                throw RockstarCloudException("Rockstar cloud save ${blob.name}: inflate stalled")
                            }
                            plainSize += produced
                            // Stops at once when the output grows past the declared size, instead
                            // of writing an oversized file.
                            if (plainSize > expectedSize) {
                                throw RockstarCloudException("Rockstar cloud save ${blob.name}: inflated past the header size")
                            }
                            digest.update(plainOutput, 0, produced)
                            sink.write(plainOutput, 0, produced)
                        }
                    }
                    val actualMd5 = digest.digest()
                    // Checks the size before the hash, so a short stream is reported as a size
                    // mismatch.
                    if (plainSize != expectedSize) {
                        throw RockstarCloudException(
                            "Rockstar cloud save ${blob.name}: inflated $plainSize bytes, header says $expectedSize",
                        )
                    }
                    if (!actualMd5.contentEquals(expectedMd5)) {
                        throw RockstarCloudException(
                            "Rockstar cloud save ${blob.name}: inflated content does not match the header MD5",
                        )
                    }
                    return Result(plainSize, RockstarCloudApi.hex(actualMd5))
                }
            } catch (e: Throwable) {
                out.delete()
                throw e
            }
        } finally {
            inflater.end()
        }
    }

    /**
     * Byte 0 holds the version and byte 1 stays zero. Bytes 2 to 5 hold the size low byte first;
     * for example, 300 = 0x12C gives 2C 01 00 00. The 16 MD5 bytes fill offsets 6 to 21.
     */
    internal fun header(size: Long, md5: ByteArray): ByteArray {
        val header = ByteArray(HEADER_SIZE)
        header[0] = FORMAT_VERSION.toByte()
        for (i in 0 until 4) {
            header[2 + i] = (size shr (8 * i)).toByte()
        }
        md5.copyInto(header, 6)
        return header
    }

    /**
     * Masking with 0xFF undoes sign extension, so byte −1 adds 255 rather than setting every high
     * bit.
     */
    private fun readLittleEndian(bytes: ByteArray, offset: Int, length: Int): Long {
        var value = 0L
        for (i in 0 until length) {
            value = value or ((bytes[offset + i].toLong() and 0xFF) shl (8 * i))
        }
        return value
    }
}
