package app.jalmetra.theme

/**
 * Stand-in for a WOFF2 font decoder, which no served package provides and which would outgrow its
 * callers. WOFF2 (`wOF2`) web fonts. Turning one into TTF/OTF needs a Brotli decoder and the rebuild of
 * the transformed glyf/loca tables; neither is part of this app, so [decode] reports every WOFF2
 * font as not supported and its callers refuse the font.
 */
object Woff2Decoder {
    /** SFNT bytes of [woff2], or null when it can't be decoded (always, see the type). */
    @Suppress("UNUSED_PARAMETER")
    fun decode(woff2: ByteArray): ByteArray? = null
}
