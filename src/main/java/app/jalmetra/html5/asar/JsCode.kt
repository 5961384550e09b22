package app.jalmetra.html5.asar

/**
 * Marks which characters of the JS source [src] are code: false inside comments, string and
 * template literals (their quotes included) and regular-expression literals, true elsewhere.
 */
fun jsCodeMask(src: String): BooleanArray {
    val code = BooleanArray(src.length) { true }
    var i = 0
    // The last code character seen, to tell a regular expression's `/` from a division.
    var prev = ' '
    while (i < src.length) {
        val c = src[i]
        val n = if (i + 1 < src.length) src[i + 1] else ' '
        val end = when {
            c == '/' && n == '/' -> src.indexOf('\n', i).let { if (it < 0) src.length else it }
            c == '/' && n == '*' -> src.indexOf("*/", i + 2).let { if (it < 0) src.length else it + 2 }
            c == '\'' || c == '"' || c == '`' -> quotedEnd(src, i, c)
            c == '/' && prev in "(,=:[!&|?{};+-*%<>~^" -> regexEnd(src, i)
            else -> -1
        }
        if (end < 0) {
            if (!c.isWhitespace()) prev = c
            i++
        } else {
            for (j in i until end) code[j] = false
            prev = 'x'
            i = end
        }
    }
    return code
}

/** Index just past the literal quoted by [q] that opens at [start]; escapes are skipped. */
private fun quotedEnd(src: String, start: Int, q: Char): Int {
    var j = start + 1
    while (j < src.length) {
        when (src[j]) {
            '\\' -> j++
            q -> return j + 1
        }
        j++
    }
    return src.length
}

/** Index just past the regular expression that opens at [start], its flags included. */
private fun regexEnd(src: String, start: Int): Int {
    var j = start + 1
    var inClass = false
    while (j < src.length && src[j] != '\n') {
        when (src[j]) {
            '\\' -> j++
            '[' -> inClass = true
            ']' -> inClass = false
            '/' -> if (!inClass) {
                j++
                while (j < src.length && src[j].isLetter()) j++
                return j
            }
        }
        j++
    }
    return j
}

/**
 * The value of a JS string literal's body [s] with its escapes decoded (`\n`, `\xHH`, `\uHHHH`,
 * `\u{H…}`, line continuations …), or null when an escape is malformed.
 */
fun unescapeJs(s: String): String? {
    val out = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val c = s[i++]
        if (c != '\\') {
            out.append(c)
            continue
        }
        if (i >= s.length) return null
        when (val e = s[i++]) {
            'n' -> out.append('\n')
            't' -> out.append('\t')
            'r' -> out.append('\r')
            'b' -> out.append('\b')
            'f' -> out.append('\u000c')
            'v' -> out.append('\u000b')
            '0' -> out.append('\u0000')
            // A backslash before a line break continues the literal on the next line.
            '\n' -> Unit
            '\r' -> if (i < s.length && s[i] == '\n') i++
            'x' -> {
                out.append(s.substring(i, minOf(i + 2, s.length)).takeIf { it.length == 2 }?.toIntOrNull(16)?.toChar() ?: return null)
                i += 2
            }
            'u' -> if (i < s.length && s[i] == '{') {
                val close = s.indexOf('}', i)
                if (close < 0) return null
                val cp = s.substring(i + 1, close).toIntOrNull(16)?.takeIf { it <= 0x10FFFF } ?: return null
                out.appendCodePoint(cp)
                i = close + 1
            } else {
                out.append(s.substring(i, minOf(i + 4, s.length)).takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: return null)
                i += 4
            }
            else -> out.append(e)
        }
    }
    return out.toString()
}
