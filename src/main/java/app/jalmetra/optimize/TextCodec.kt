package app.jalmetra.optimize

import java.nio.charset.Charset

/**
 * The charset, the exact BOM bytes, and whether LF-only line endings are used
 * for a text file.
 */
class TextCodec(
    val charset: Charset,
    val bom: ByteArray,
    val lfOnly: Boolean,
)
