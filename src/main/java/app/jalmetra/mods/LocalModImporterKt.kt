/*
 * Cuts a string to at most maxChars UTF-16 units, stepping back one unit when the cut would split
 * a surrogate pair.
 */
package app.jalmetra.mods

internal fun String.truncateAtCodePointBoundary(maxChars: Int): String {
    val boundary = maxChars.coerceIn(0, length)
    val safeBoundary =
        if (boundary in 1 until length &&
            this[boundary - 1].isHighSurrogate() &&
            this[boundary].isLowSurrogate()
        ) {
            boundary - 1
        } else {
            boundary
        }
    return substring(0, safeBoundary)
}
