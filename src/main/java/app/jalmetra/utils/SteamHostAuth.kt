package app.jalmetra.utils

/**
 * Hex-encodes a token masked with a keystream seeded from the package name.
 */
object SteamHostAuth {
    private fun fnv1a64(s: String): Long {
        var h = -0x340d631b7bdddcdbL // 0xcbf29ce484222325 as signed
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xff stops signed bytes from sign-extending into the high bits.
            h = h xor (b.toLong() and 0xff)
            h *= 0x100000001b3L
        }
        return h
    }

    /** XORs each token byte with the next xorshift keystream byte and returns the result as hex. */
    fun seal(packageName: String, token: String): String {
        // Setting the low bit keeps the xorshift state nonzero; a zero state would stay zero
        // forever and give a constant mask.
        var x = fnv1a64(packageName) or 1
        val sb = StringBuilder()
        for (b in token.toByteArray(Charsets.UTF_8)) {
            x = x xor (x ushr 12); x = x xor (x shl 25); x = x xor (x ushr 27)
            // Only the top 8 bits of the unsigned product are kept, so m is always 0..255.
            val m = (x.toULong() * 0x2545f4914f6cdd1d.toULong() shr 56).toInt()
            sb.append("%02x".format((b.toInt() and 0xff) xor m))
        }
        return sb.toString()
    }
}
