/*
 * Turns a raw manifest file into a queryable model and answers download questions about it. parse
 * skips a 12-byte header and a signature whose length sits at byte 4, then inflates the rest under
 * a size cap. parseBody reads the tagged message fields into chunks, files, slices, registry
 * values and languages. The instance methods then work over that fixed data: requireSupported
 * rejects builds the app cannot unpack, pickLanguage and selectFiles choose the files to fetch,
 * and slicePath names the download path for a slice id.
 */
package app.jalmetra.service.ubisoft

import app.jalmetra.service.ubisoft.UbisoftDemuxProto.Message
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.Inflater

/**
 * Parses Ubisoft Demux manifests: a signed, deflated message body holding
 * per-language chunks of files, registry values and the build's languages.
 */

class UbisoftManifest(
    private val version: Int,
    val compressed: Boolean,
    val compression: Compression,
    val chunks: List<Chunk>,
    val registry: List<RegistryValue>,
    val gameVersion: String,
    private val languages: List<String>,
) {
    /**
     * requireSupported rejects LZHAM and UNKNOWN only when the compressed flag is set; DEFLATE and
     * ZSTD always pass.
     */
    enum class Compression { DEFLATE, LZHAM, ZSTD, UNKNOWN }

    /**
     * downloadSha1 is uppercase hex, or null when field 3 is absent; fileOffset is null when field
     * 4 is absent.
     */
    class Slice(
        val size: Long,
        val downloadSize: Long,
        val downloadSha1: String?,
        val fileOffset: Long?,
    )

    /**
     * name has already passed normalizeName, so it uses forward slashes, has no leading slash and
     * no ".." segment.
     */
    class File(
        val name: String,
        val size: Long,
        val isDir: Boolean,
        val slices: List<Slice>,
        val pieceIds: List<String>,
    )

    /**
     * An empty language or an empty uplayIds list means selectFiles keeps the chunk for every
     * language or every owner.
     */
    class Chunk(
        private val id: Int,
        private val optional: Boolean,
        val language: String,
        val uplayIds: List<Long>,
        val files: List<File>,
    )

    class RegistryValue(
        val key: String,
        val strings: Map<String, String>,
        val numbers: Map<String, Long>,
    )

    /** Download slice names: version 3 uses a per-prefix folder, version 2 is unsupported. */
    fun slicePath(id: String): String = when (version) {
        /**
         * For id "3F9A…", the folder is index (3 % 2) * 16 + 15 = 31, giving "slices_v3/v/3F9A…".
         */
        3 -> "slices_v3/${sliceFolder(id)}/$id"
        /**
         * Any version other than 2 or 3 falls through to the flat "slices/" folder.
         */
        2 -> throw UbisoftUnsupportedException(
            "this build uses manifest version 2, which is not supported yet",
        )
        else -> "slices/$id"
    }

    /** Throws for manifest versions and compressions the app cannot handle. */
    fun requireSupported() {
        if (version == 2) {
            throw UbisoftUnsupportedException(
                "this build uses manifest version 2, which is not supported yet",
            )
        }
        val c = compression
        when {
            // An uncompressed manifest skips the compression check entirely, even if the
            // compression field says LZHAM.
            !compressed -> Unit
            c == Compression.LZHAM ->
                throw UbisoftUnsupportedException(
                    "this build is LZHAM-compressed, which the app cannot unpack yet",
                )
            c == Compression.UNKNOWN ->
                throw UbisoftUnsupportedException(
                    "this build uses an unknown compression",
                )
        }
    }

    /**
     * The download set: owned chunks in this language, keeping the first
     * occurrence of a duplicated path (compared case-insensitively).
     */
    fun selectFiles(language: String?, ownedUplayIds: Set<Long>): List<File> {
        // With a null language only untagged chunks match, because no tag's lowercase form equals
        // null.
        val lang = language?.lowercase()
        // Holds lowercased names; add returns false on a repeat, so chunk order decides which copy
        // of a path wins.
        val seen = HashSet<String>()
        return chunks
            // Chunks tagged with uplay ids are kept only when one of them is owned.
            .filter { it.uplayIds.isEmpty() || it.uplayIds.any { id -> id in ownedUplayIds } }
            .filter { it.language.isEmpty() || it.language.lowercase() == lang }
            .flatMap { it.files }
            .filter { seen.add(it.name.lowercase()) }
    }

    /** The chunk language for the user's locale, or null when all are tagged "". */
    fun pickLanguage(preferred: Locale): String? {
        // distinct keeps first-seen order, so the final fallback is the first declared language.
        val all = (languages + chunks.map { it.language }).filter { it.isNotEmpty() }.distinct()
        if (all.isEmpty()) return null
        val tag = preferred.toLanguageTag()
        // For fr-CA and ["en-GB","fr-FR"], the exact match fails and "fr" matches fr-FR; for de-DE
        // the "en" prefix step picks en-GB.
        return all.firstOrNull { it.equals(tag, ignoreCase = true) }
            ?: all.firstOrNull { it.substringBefore('-').equals(preferred.language, ignoreCase = true) }
            ?: all.firstOrNull { it.equals("en-US", ignoreCase = true) }
            ?: all.firstOrNull { it.startsWith("en", ignoreCase = true) }
            ?: all.first()
    }

    companion object {
        fun parse(file: ByteArray): UbisoftManifest {
            // The header is 12 bytes, and at least one byte of body must follow it.
            require(file.size > 12) { "manifest file is too short" }
            val sigLen = le32(file, 4)
            // A length with its top byte at 0x80 or above reads as negative and fails here; the
            // upper bound keeps 12 + sigLen within the file.
            require(sigLen in 0..(file.size - 12)) { "manifest signature length is out of range" }
            val body = inflate(file, 12 + sigLen)
            return parseBody(body)
        }

        /** Parses the inflated manifest body proto. */
        internal fun parseBody(body: ByteArray): UbisoftManifest {
            val m = Message.parse(body)
            // Field 21 is truncated to Int before it is matched.
            val compression = when (m.uint(21).toInt()) {
                1 -> Compression.DEFLATE
                2 -> Compression.LZHAM
                3 -> Compression.ZSTD
                // An absent field means deflate; an explicit unknown value
                // must never get that interpretation.
                else -> if (m.has(21)) Compression.UNKNOWN else Compression.DEFLATE
            }
            // compressed is true for any nonzero field 17; in the registry maps, associate keeps
            // the last value for a repeated name.
            return UbisoftManifest(
                version = m.uint(22).toInt(),
                compressed = m.uint(17) != 0L,
                compression = compression,
                chunks = m.allMessages(4).map { chunk(it) },
                registry = m.allMessages(5).map { v ->
                    RegistryValue(
                        key = v.string(1).orEmpty(),
                        strings = v.allMessages(3).associate {
                            (it.string(2).orEmpty()) to (it.string(1).orEmpty())
                        },
                        numbers = v.allMessages(4).associate {
                            (it.string(2).orEmpty()) to it.uint(1)
                        },
                    )
                },
                gameVersion = m.string(20).orEmpty(),
                languages = m.allMessages(23).mapNotNull { it.string(1) } +
                    m.allBytes(13).map { String(it, Charsets.UTF_8) },
            )
        }

        /**
         * optional is true only when field 2 is exactly 1. For field 4 = 0 and field 8 = [7, 7,
         * 0], uplayIds is [7].
         */
        private fun chunk(c: Message): Chunk = Chunk(
            id = c.uint(1).toInt(),
            optional = c.uint(2) == 1L,
            language = c.string(5).orEmpty(),
            // Uplay ids come from field 4 and the repeated field 8.
            // Union the sources, drop zeros, de-duplicate.
            uplayIds = (listOf(c.uint(4)) + c.uints(8)).filter { it != 0L }.distinct(),
            files = c.allMessages(3).map { f ->
                File(
                    name = normalizeName(f.string(1).orEmpty()),
                    size = f.uint(2),
                    isDir = f.uint(3) != 0L,
                    slices = f.allMessages(7).map { s ->
                        Slice(
                            size = s.uint(1),
                            downloadSize = s.uint(2),
                            downloadSha1 = s.bytes(3)?.let(::hex),
                            fileOffset = if (s.has(4)) s.uint(4) else null,
                        )
                    },
                    pieceIds = f.allBytes(4).map(::hex),
                )
            },
        )

        /** Manifests may use backslashes; paths must stay inside the game dir. */
        fun normalizeName(raw: String): String {
            // "\\data\\x.bin" becomes "data/x.bin".
            val n = raw.replace('\\', '/').trimStart('/')
            // Only whole ".." segments are rejected, so "a..b" passes; a colon is rejected
            // anywhere. A failure throws and aborts the whole parse.
            require(n.isNotEmpty() && ':' !in n && ".." !in n.split('/')) {
                "unsafe file name in manifest"
            }
            return n
        }

        /** Uppercase hex of the given bytes. */
        fun hex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // The shift runs before the mask, and the mask clears sign extension: byte 0xAB
                // gives -85 shr 4 = -6, and -6 and 0xF = 10, which prints as 'A'.
                sb.append(Character.toUpperCase(Character.forDigit(b.toInt() shr 4 and 0xF, 16)))
                sb.append(Character.toUpperCase(Character.forDigit(b.toInt() and 0xF, 16)))
            }
            return sb.toString()
        }

        /** The base32 folder symbol derived from the first two hex digits of a slice id. */
        fun sliceFolder(id: String): Char {
            // Only the first two characters are read; an id shorter than two characters throws an
            // index exception.
            val hi = Character.digit(id[0], 16)
            val lo = Character.digit(id[1], 16)
            require(hi >= 0 && lo >= 0) { "bad slice id" }
            // Only the low bit of the first digit counts, so the index stays within 0..31; "A0"
            // maps to '0'.
            return "0123456789abcdefghijklmnopqrstuv"[(hi % 2) * 16 + lo]
        }

        /**
         * Little-endian: bytes 10 00 00 00 give 16.
         */
        private fun le32(b: ByteArray, o: Int): Int =
            (b[o].toInt() and 0xFF) or
                (b[o + 1].toInt() and 0xFF shl 8) or
                (b[o + 2].toInt() and 0xFF shl 16) or
                (b[o + 3].toInt() and 0xFF shl 24)

        /**
         * A default Inflater expects zlib-wrapped data, not raw deflate.
         */
        private fun inflate(b: ByteArray, offset: Int): ByteArray {
            val inflater = Inflater()
            try {
                inflater.setInput(b, offset, b.size - offset)
                val out = ByteArrayOutputStream(b.size * 4)
                // Grow as needed, with a hard cap on the inflated size.
                val buf = ByteArray(64 * 1024)
                while (!inflater.finished()) {
                    val n = inflater.inflate(buf)
                    // A zero-byte step that needs more input or a dictionary cannot progress, so
                    // the loop stops and the finished check below reports truncation.
                    if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                    out.write(buf, 0, n)
                    // The check runs after each write, so up to one 64 KiB buffer past 512 MiB is
                    // held before the parse fails.
                    require(out.size().toLong() <= 512L * 1024 * 1024) {
                        "manifest body exceeds size limit"
                    }
                }
                require(inflater.finished()) { "manifest body is truncated" }
                return out.toByteArray()
            } finally {
                // end frees the native inflater on every path, including the require failures.
                inflater.end()
            }
        }
    }
}
