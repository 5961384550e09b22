package app.jalmetra.optimize

/**
 * Line-splice helpers.
 *
 * Line endings are copied verbatim and never recomputed. The final line may lack a terminator.
 */
object TextLines {
    /** Each line's content range [start, end) and terminator end [breakEnd]. */
    fun of(text: String): List<Line> {
        val out = ArrayList<Line>()
        var start = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\n' || c == '\r') {
                // CRLF counts as one terminator. A lone CR or LF also ends a line.
                val breakEnd = if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i + 2 else i + 1
                out.add(Line(start, i, breakEnd))
                i = breakEnd
                start = i
            } else {
                i += 1
            }
        }
        // The list is never empty. Empty text gives one empty line, and text ending in a break
        // gives a trailing empty line at text.length.
        out.add(Line(start, text.length, text.length)) // Last line without terminator.
        return out
    }

    /** The whitespace-trimmed range [from, to) within a line. */
    fun trimmed(text: String, from: Int, to: Int): IntRange {
        var a = from
        var b = to
        while (a < b && text[a].isWhitespace()) a++
        while (b > a && text[b - 1].isWhitespace()) b--
        return a until b
    }

    /** Splice [with] over [text] in the range [from, to). */
    fun splice(text: String, from: Int, to: Int, with: String): String =
        text.substring(0, from) + with + text.substring(to)

    /** Delete line [index], collapsing its terminator so no blank line is left behind. */
    fun removeLine(text: String, lines: List<Line>, index: Int): String {
        val line = lines[index]
        val (from, to) = if (index > 0) lines[index - 1].end to line.end else line.start to line.breakEnd
        return splice(text, from, to, "")
    }
}
