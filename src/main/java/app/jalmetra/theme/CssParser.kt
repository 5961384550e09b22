package app.jalmetra.theme

import kotlin.math.abs

/** A minimal CSS reader: forgiving by design — every rule/declaration it can't
 * interpret is skipped instead of failing the whole sheet. */
object CssParser {

    // Fixed card size, in px, that media features are evaluated against.
    private const val CARD_WIDTH = 853.3333333333334
    private const val CARD_HEIGHT = 533.3333333333334

    fun parse(css: String): CssSheet {
        val text = stripComments(css)
        val st = State(text)
        st.parseBody(0, text.length, selectors = null)
        // Null entries are reserved slots for rules that ended up with no declarations.
        return CssSheet(st.rules.filterNotNull(), st.keyframes, st.fontFaces, st.imports, st.nested)
    }

    private class State(private val text: String) {
        val rules = ArrayList<CssRule?>()
        val keyframes = ArrayList<CssKeyframes>()
        val fontFaces = ArrayList<List<CssDecl>>()
        val imports = ArrayList<String>()
        // Nested `&`/plain-nested rules met so far — `CssSheet.nestedRules`.
        var nested = 0
            private set

        // End index (exclusive of the matching `}`) of the block whose opening
        // brace sits just before `start`.
        fun blockEnd(start: Int, end: Int): Int {
            var depth = 1
            var i = start
            var quote = 0.toChar()
            while (i < end) {
                val c = text[i]
                when {
                    quote != 0.toChar() -> {
                        if (c == '\\') { i += 2; continue }
                        if (c == quote) quote = 0.toChar()
                    }
                    c == '"' || c == '\'' -> quote = c
                    c == '{' -> depth++
                    c == '}' -> { depth--; if (depth == 0) return i }
                }
                i++
            }
            // An unclosed block extends to the end of the range.
            return end
        }

        /** Split text[start,end) into statements, recursing into blocks. With
         * `selectors == null` (top level) declarations are ignored; with a
         * selector list, the body's declarations become a rule. When `directOut`
         * is supplied, this body's declarations are appended there directly
         * instead of becoming a rule of their own. */
        fun parseBody(
            start: Int,
            end: Int,
            selectors: List<String>?,
            directOut: MutableList<CssDecl>? = null,
        ) {
            // A slot is reserved before the body is read, so this rule stays ahead of its nested
            // rules in source order. The slot stays null when no declaration survives, and parse()
            // filters those nulls out.
            val ruleSlot = if (selectors != null && directOut == null) {
                rules.add(null); rules.size - 1
            } else -1

            val decls: MutableList<CssDecl> = directOut ?: mutableListOf()
            var i = start
            while (i < end) {
                while (i < end && (text[i].isWhitespace() || text[i] == ';')) i++
                if (i >= end) break
                // Scan forward to this statement's delimiter: `{` (nested block
                // or at-group), `;` or `}`. Delimiters inside parentheses or
                // quotes are skipped so values like `blur(5px)` survive.
                var j = i
                var pdepth = 0
                var quote = 0.toChar()
                while (j < end) {
                    val c = text[j]
                    when {
                        quote != 0.toChar() -> {
                            if (c == '\\') { j += 2; continue }
                            if (c == quote) quote = 0.toChar()
                        }
                        c == '"' || c == '\'' -> quote = c
                        c == '(' -> pdepth++
                        c == ')' -> pdepth--
                        pdepth <= 0 && (c == '{' || c == ';' || c == '}') -> break
                    }
                    j++
                }
                // An escape inside quotes advances j by two, which can overshoot end by one, so it
                // is clamped back.
                if (j > end) j = end
                val prelude = text.substring(i, j).trim()

                if (j < end && text[j] != '}' && text[j] != ';') {
                    // `{`: a nested rule or at-group.
                    val bodyStart = j + 1
                    val bodyEnd = blockEnd(bodyStart, end)
                    if (prelude.startsWith("@")) {
                        // The name stops at whitespace or `(`, so both `@media (x)` and
                        // `@media(x)` give "media".
                        val atRule = prelude.drop(1).split(Regex("[\\s(]"), 2)[0].lowercase()
                        // Drops `@` plus the name, so `@media screen` leaves "screen".
                        val query = prelude.drop(atRule.length + 1).trim()
                        when {
                            // @media applies only when its query matches the card size.
                            atRule == "media" -> if (mediaMatches(query)) parseBody(bodyStart, bodyEnd, selectors)
                            atRule in BLOCK_AT -> parseBody(bodyStart, bodyEnd, selectors)
                            // @keyframes: keep the raw inner body.
                            atRule == "keyframes" || atRule == "-webkit-keyframes" ->
                                keyframes.add(CssKeyframes(query.trim('"', '\'', ' '), text.substring(bodyStart, bodyEnd)))
                            atRule == "font-face" -> {
                                val fd = mutableListOf<CssDecl>()
                                // directOut routes the declarations into fd, so no rule slot is
                                // reserved. The non-null selector list is what makes declarations
                                // get parsed at all.
                                parseBody(bodyStart, bodyEnd, listOf("@font-face"), directOut = fd)
                                fontFaces.add(fd)
                            }
                            else -> {} // @page, @property, ...
                        }
                    } else {
                        val sels = CssValues.splitTop(prelude, ',').map { it.trim() }.filter { it.isNotEmpty() }
                        if (sels.isNotEmpty()) {
                            // Only rules inside another rule count as nested; top-level rules do
                            // not.
                            if (selectors != null) nested++
                            parseBody(bodyStart, bodyEnd, nestSelectors(selectors, sels))
                        }
                    }
                    // Skips the closing `}`. For an unclosed block, bodyEnd is end, so i passes
                    // end and the loop stops.
                    i = bodyEnd + 1
                } else {
                    val decl = prelude
                    if (decl.startsWith("@")) {
                        // Statement at-rules: only @import is kept; other `@x;`
                        // statements are dropped.
                        val at = decl.drop(1).substringBefore(' ').lowercase()
                        // Seven characters is the length of "@import", so `@import url(a.css)`
                        // keeps "url(a.css)".
                        if (at == "import") imports.add(decl.drop(7).trim())
                    } else if (selectors != null) {
                        this.decl(decl)?.let { decls.add(it) }
                    }
                    i = j + 1
                }
            }
            if (ruleSlot >= 0 && decls.isNotEmpty()) {
                rules[ruleSlot] = CssRule(selectors!!, decls)
            }
        }

        fun decl(piece: String): CssDecl? {
            val colon = piece.indexOf(':')
            // A missing colon (-1) or an empty name before it (0) rejects the piece.
            if (colon <= 0) return null
            val name = piece.substring(0, colon).trim()
            var value = piece.substring(colon + 1).trim()
            // A space in the name means the piece is not a property, as in `a b: c`.
            if (name.isEmpty() || value.isEmpty() || name.contains(' ')) return null
            // `red ! important` becomes value "red" with important set to true.
            val important = IMPORTANT_RE.find(value)?.let { value = value.substring(0, it.range.first).trim(); true } ?: false
            // Custom properties keep their case.
            val key = if (name.startsWith("--")) name else name.lowercase()
            return CssDecl(key, value, important)
        }
    }

    private val IMPORTANT_RE = Regex("!\\s*important\\s*$", RegexOption.IGNORE_CASE)

    /** At-rules recognized as pass-through groups (their body rules apply;
     * `@media` only when its query matches). */
    private val BLOCK_AT = setOf("media", "supports", "document", "-moz-document", "layer", "container", "scope")

    /**
     * Offline evaluation of an `@media` prelude against the fixed card size:
     * width/height features and `orientation` are checked, `print`/`speech`
     * media types fail, other features pass. An empty prelude matches; a list
     * matches when any of its queries does.
     */
    fun mediaMatches(prelude: String): Boolean {
        val queries = CssValues.splitTop(prelude, ',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (queries.isEmpty()) return true
        return queries.any { q -> mediaQueryMatches(q) }
    }

    private val AND_RE = Regex("\\s+and\\s+", RegexOption.IGNORE_CASE)

    private fun mediaQueryMatches(q: String): Boolean {
        // `not` negates the whole query, after all its terms are combined.
        val neg = q.startsWith("not ")
        val body = (if (neg) q.removePrefix("not ").trim() else q).removePrefix("only ").trim()
        val result = AND_RE.split(body).all { term ->
            val t = term.trim()
            if (t.startsWith("(")) {
                // Only one outer parenthesis is stripped from each side.
                featureMatches(t.removePrefix("(").removeSuffix(")"))
            } else when (t) {
                "print", "speech" -> false
                else -> true // screen, all, other media-type words
            }
        }
        return if (neg) !result else result
    }

    /** A media feature against the fixed card size; unknown features and
     * unparsable lengths match. */
    private fun featureMatches(feature: String): Boolean {
        val name = feature.substringBefore(':').trim()
        val value = feature.substringAfter(':', "").trim()
        return when (name) {
            "min-width" -> value.px()?.let { CARD_WIDTH >= it } ?: true
            "max-width" -> value.px()?.let { CARD_WIDTH <= it } ?: true
            "width" -> value.px()?.let { abs(CARD_WIDTH - it) < 0.5 } ?: true
            "min-height" -> value.px()?.let { CARD_HEIGHT >= it } ?: true
            "max-height" -> value.px()?.let { CARD_HEIGHT <= it } ?: true
            "height" -> value.px()?.let { abs(CARD_HEIGHT - it) < 0.5 } ?: true
            "orientation" -> when (value) {
                "portrait" -> false
                "landscape" -> true
                else -> true
            }
            else -> true
        }
    }

    private fun String.px(): Double? = CssValues.lengthPx(this)

    fun stripComments(css: String): String {
        val sb = StringBuilder(css.length)
        var i = 0
        var quote = 0.toChar()
        while (i < css.length) {
            val c = css[i]
            when {
                quote != 0.toChar() -> {
                    sb.append(c)
                    // The escaped character is copied as-is, so `\"` does not close the string.
                    if (c == '\\' && i + 1 < css.length) { sb.append(css[i + 1]); i++ }
                    else if (c == quote || c == '\n') quote = 0.toChar()
                }
                c == '"' || c == '\'' -> { quote = c; sb.append(c) }
                c == '/' && i + 1 < css.length && css[i + 1] == '*' -> {
                    // An unclosed comment runs to the end of the input.
                    val end = css.indexOf("*/", i + 2).let { if (it < 0) css.length else it + 2 }
                    // Keep the comment's newlines, then replace it with a space.
                    for (k in i until end) if (css[k] == '\n') sb.append('\n')
                    sb.append(' ')
                    i = end
                    continue
                }
                else -> sb.append(c)
            }
            i++
        }
        return sb.toString()
    }

    /** CSS Nesting selector resolution: each child either replaces `&` or is
     * appended as a descendant — cross product across parent selectors. */
    fun nestSelectors(parents: List<String>?, children: List<String>): List<String> {
        // At top level the selectors are used as written.
        if (parents == null) return children
        val out = ArrayList<String>()
        for (p in parents) {
            for (c in children) {
                // For parents [".a", ".b"] and children ["&:hover", "p"], this yields ".a:hover",
                // ".a p", ".b:hover", ".b p".
                out.add(if (c.contains('&')) c.replace("&", p) else "$p $c")
            }
        }
        return out
    }
}
