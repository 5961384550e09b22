/*
 * Turns a piece's stored bytes into its content and checks them against the manifest. decode picks
 * the bytes to keep, unpacking through unpack by the manifest's compression, checks the declared
 * size, then accepts the first match among the stored SHA-1, the unpacked SHA-1 and the piece
 * hash. Unpacked output is capped at 256 MiB, and unsupported compression always propagates as
 * UbisoftUnsupportedException.
 */
package app.jalmetra.service.ubisoft

import app.jalmetra.service.ubisoft.UbisoftManifest.Compression
import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.Inflater

object UbisoftSliceCodec {

    fun decode(manifest: UbisoftManifest, piece: UbisoftPiece, stored: ByteArray): Decoded {
        val storedMatch = sha1(stored)
        // When the stored length already equals the declared size the piece may be stored
        // uncompressed: fall back to the stored bytes if unpacking fails.
        val candidate = when {
            !manifest.compressed -> stored
            // A negative size means the size is unknown. When the size is unknown, or the stored
            // length differs from it, unpacking must succeed.
            piece.size < 0L || stored.size.toLong() != piece.size -> unpack(manifest.compression, stored, piece.size)
            else -> runCatching { unpack(manifest.compression, stored, piece.size) }
                .onFailure { if (it is UbisoftUnsupportedException) throw it }
                .getOrDefault(stored)
        }
        // Skipped when the size is unknown; for example, a declared size of 4096 with 4000
        // unpacked bytes throws.
        if (piece.size >= 0L && candidate.size.toLong() != piece.size) {
            throw IOException(
                "piece ${piece.id.take(8)} of ${piece.file}: unpacked ${candidate.size} bytes, " +
                    "the manifest says ${piece.size}",
            )
        }
        // A stored-bytes match wins even when the candidate was unpacked. Reusing storedMatch
        // avoids hashing again when nothing was unpacked.
        if (storedMatch == piece.id) return Decoded(candidate, Match.STORED_BYTES)
        val matchedHash = if (candidate === stored) storedMatch else sha1(candidate)
        when {
            matchedHash == piece.id -> return Decoded(candidate, Match.UNPACKED_BYTES)
            piece.hash != null && matchedHash == piece.hash -> return Decoded(candidate, Match.PIECE_HASH)
            else -> throw IOException(
                "piece ${piece.id.take(8)} of ${piece.file}: matches no manifest hash (stored or unpacked)",
            )
        }
    }

    fun unpack(method: Compression, data: ByteArray, size: Long): ByteArray = when (method) {
        // With a known size the output buffer is allocated from it; otherwise the stream is read
        // fully and then size-checked.
        Compression.ZSTD -> if (size >= 0) Zstd.decompress(data, size.toInt())
        else ZstdInputStream(data.inputStream()).use { it.readBytes().bounded() }
        Compression.DEFLATE -> inflate(data, size)
        Compression.LZHAM -> throw UbisoftUnsupportedException("LZHAM-compressed slices are not supported yet")
        Compression.UNKNOWN -> throw UbisoftUnsupportedException("unknown slice compression")
    }

    private fun inflate(data: ByteArray, size: Long): ByteArray {
        val inflater = Inflater()
        try {
            inflater.setInput(data)
            // Presizes to the declared size when it is between 1 and the cap, and otherwise to
            // twice the input length.
            val out = ByteArrayOutputStream(if (size in 1..MAX_PIECE_BYTES) size.toInt() else data.size * 2)
            val buf = ByteArray(64 * 1024)
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // Zero output while needing input or a dictionary means the stream ended early;
                // without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw IOException("truncated deflate piece")
                }
                out.write(buf, 0, n)
                if (out.size() > MAX_PIECE_BYTES) throw IOException("piece exceeds size limit")
            }
            return out.toByteArray()
        } finally {
            inflater.end()
        }
    }

    private fun ByteArray.bounded(): ByteArray {
        if (size > MAX_PIECE_BYTES) throw IOException("piece exceeds size limit")
        return this
    }

    fun sha1(bytes: ByteArray): String =
        UbisoftManifest.hex(MessageDigest.getInstance("SHA-1").digest(bytes))

    class Decoded(val bytes: ByteArray, val match: Match)

    enum class Match { STORED_BYTES, UNPACKED_BYTES, PIECE_HASH }

    private const val MAX_PIECE_BYTES = 256L * 1024 * 1024
}
