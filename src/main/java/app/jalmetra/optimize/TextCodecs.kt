package app.jalmetra.optimize

import kotlin.text.Charsets

/**
 * Text encodings selected by name: UTF-8 or UTF-16, with the file's encoding detected from its BOM.
 */
object TextCodecs {
    /**
     * BOM byte prefixes. Their first bytes all differ, so the checks in `detected` can run in any
     * order.
     */
    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private val UTF16LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
    private val UTF16BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())

    /**
     * An empty prefix always matches, because `all` over no indices is true.
     */
    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean =
        bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it] }

    /** Detected encoding from the BOM; null if there is no BOM. */
    private fun detected(bytes: ByteArray): TextCodec? = when {
        startsWith(bytes, UTF8_BOM) -> TextCodec(Charsets.UTF_8, UTF8_BOM, lfOnly = false)
        startsWith(bytes, UTF16LE_BOM) -> TextCodec(Charsets.UTF_16LE, UTF16LE_BOM, lfOnly = false)
        startsWith(bytes, UTF16BE_BOM) -> TextCodec(Charsets.UTF_16BE, UTF16BE_BOM, lfOnly = false)
        else -> null
    }

    private val knownEncodings = setOf("default", "UTF8UnixLF", "UTF16", "UTF16LE", "UTF16UnixLE")

    private fun requireKnown(encoding: String) {
        // Unknown names fail before any detection, in both `codecFor` and `forNewFile`.
        if (encoding !in knownEncodings) {
            throw FormatException("unknown encoding $encoding")
        }
    }

    /**
     * The codec in use for an existing file. `default` uses the detected encoding; the others
     * force it. Line endings are left intact unless `lfOnly` is set.
     */
    fun codecFor(bytes: ByteArray, encoding: String): TextCodec {
        requireKnown(encoding)
        val detected = detected(bytes)
        return when (encoding) {
            "UTF16UnixLE" -> TextCodec(
                Charsets.UTF_16LE,
                if (detected?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                lfOnly = true,
            )
            "UTF16" -> {
                if (detected?.charset == Charsets.UTF_16BE) {
                    // This keeps the file's big-endian BOM and its CRLF endings as they are.
                    detected // Keep the detected big-endian codec.
                } else {
                    TextCodec(
                        Charsets.UTF_16LE,
                        if (detected?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                        lfOnly = false,
                    )
                }
            }
            "UTF16LE" -> TextCodec(
                Charsets.UTF_16LE,
                if (detected?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                lfOnly = false,
            )
            "UTF8UnixLF" -> TextCodec(
                Charsets.UTF_8,
                if (detected?.charset == Charsets.UTF_8) UTF8_BOM else ByteArray(0),
                lfOnly = true,
            )
            else -> detected ?: TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = false)
        }
    }

    /** The codec used when creating a new file. No BOM for UTF-8; LF line endings only if requested. */
    fun forNewFile(encoding: String): TextCodec {
        requireKnown(encoding)
        return when (encoding) {
            "UTF16" -> TextCodec(Charsets.UTF_16LE, UTF16LE_BOM, lfOnly = false)
            "UTF16LE" -> TextCodec(Charsets.UTF_16LE, ByteArray(0), lfOnly = false)
            "UTF16UnixLE" -> TextCodec(Charsets.UTF_16LE, ByteArray(0), lfOnly = true)
            "UTF8UnixLF" -> TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = true)
            else -> TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = false)
        }
    }

    /** Decode [bytes] to a string, dropping the codec's BOM when the bytes start with it. */
    fun decode(bytes: ByteArray, codec: TextCodec): String {
        // The BOM is skipped only when the bytes start with it. For example, 10 bytes with a UTF-8
        // BOM decode 7 bytes from offset 3.
        val offset = if (startsWith(bytes, codec.bom) && codec.bom.isNotEmpty()) codec.bom.size else 0
        return String(bytes, offset, bytes.size - offset, codec.charset)
    }

    /** Encode [text] back to bytes. Line endings are untouched unless the codec is `lfOnly`. */
    fun encode(text: String, codec: TextCodec): ByteArray {
        // Only CRLF pairs are collapsed. A lone CR stays.
        val body = if (codec.lfOnly) text.replace("\r\n", "\n") else text
        // The BOM is prepended again, so decode followed by encode keeps it.
        return codec.bom + body.toByteArray(codec.charset)
    }
}
