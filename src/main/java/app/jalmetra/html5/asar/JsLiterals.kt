package app.jalmetra.html5.asar

import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex

/**
 * String-literal index. Given JS source and its `code` mask, it finds every string/template
 * literal whose opening quote lies outside the code mask directly after a code character
 * (or at the start of the file), and can resolve its value:
 *   - a plain `'...'` / `"..."` literal -> the unescaped string
 *   - a template literal `` `...` `` -> its text with each `${name}` substituted by the
 *     value of the latest binding of `name` written before the template begins.
 *
 * Template resolution is recursive (a bound value may itself be a template), bounded by a
 * depth guard. Anything that can't be pinned down resolves to null.
 */
internal class JsLiterals(private val src: String, code: BooleanArray) {

    /** Each kept string/template literal in source order: start index + quote + raw body. */
    internal class Lit(val start: Int, val quote: Char, val body: String)

    val all: List<Lit> = buildList {
        var i = 0
        while (i < src.length) {
            val c = src[i]
            // A literal's opening quote is outside the code mask, and the character just
            // before it (if any) is code.
            if ((c == '\'' || c == '"' || c == '`') && !code[i] && (i == 0 || code[i - 1])) {
                val end = literalEnd(i)
                // For `'ab'` at 0, end is 4 and the body is substring(1, 3) = "ab".
                add(Lit(i, c, src.substring(i + 1, max(i + 1, end - 1))))
                // Jumping past the literal keeps quotes inside its body from being taken as new
                // literals.
                i = end
            } else {
                i++
            }
        }
    }

    private val names: List<String?> = all.map { bindingNameAt(it.start) }
    private val byName: Map<String, List<Int>> = names.withIndex()
        .mapNotNull { (i, n) -> n?.let { it to i } }
        .groupBy({ it.first }, { it.second })

    /** The kept-literal index of an exact source position, or null if no literal starts there. */
    fun indexAt(i: Int): Int? = all.indexOfFirst { it.start == i }.takeIf { it >= 0 }

    /** The binding name a literal is assigned to (`name = <literal>`), if any. */
    fun bindingName(i: Int): String? = names[i]

    private val memo = HashMap<Int, String?>()

    private companion object {
        private val IDENT = Regex("[A-Za-z_\$][\\w\$]*")
    }

    /**
     * Resolved value of literal [i], or null when it can't be resolved. [depth] bounds
     * template-into-template nesting.
     */
    fun value(i: Int, depth: Int = 0): String? {
        if (depth > 8) return null
        memo[i]?.let { return it }
        // A null entry with the key present means this literal is still being resolved further up,
        // or already resolved to null.
        if (memo.containsKey(i)) return null // cycle guard
        memo[i] = null
        val lit = all[i]
        val v = if (lit.quote != '`') unescapeJs(lit.body) else resolveTemplate(lit.body, lit.start, depth)
        memo[i] = v
        return v
    }

    /** Substitute each `${name}` from the latest binding written before [template]. */
    private fun resolveTemplate(body: String, template: Int, depth: Int): String? {
        val out = StringBuilder()
        var j = 0
        while (j < body.length) {
            // An escape pair is copied whole so `\${` is never read as a substitution; the final
            // unescape decodes it.
            if (body[j] == '\\' && j + 1 < body.length) { out.append(body, j, j + 2); j += 2; continue }
            if (body[j] == '$' && j + 1 < body.length && body[j + 1] == '{') {
                val close = body.indexOf('}', j + 2)
                if (close < 0) return null
                val path = body.substring(j + 2, close).trim()
                // Only a bare identifier is substituted; `${a.b}` or any expression makes the
                // whole template null.
                if (!IDENT.matches(path)) return null
                val bindings = byName[path] ?: return null
                // Latest textual binding of the name before the template.
                val bi = bindings.lastOrNull { all[it].start < template } ?: return null
                val sv = value(bi, depth + 1) ?: return null
                // The substituted value is already unescaped, so each backslash is doubled to come
                // out as one after the unescape at the end.
                out.append(sv.replace("\\", "\\\\")) // survives the final unescape unchanged
                j = close + 1
                continue
            }
            out.append(body[j]); j++
        }
        return unescapeJs(out.toString())
    }

    /** Name a literal at [i] is assigned to — `name = ` immediately before the quote. */
    private fun bindingNameAt(i: Int): String? {
        var p = i - 1
        while (p >= 0 && src[p].isWhitespace()) p--
        if (p < 0 || src[p] != '=') return null
        // Rejects `==`, `!=`, `<=`, `+=` and similar, leaving only a plain assignment.
        if (p > 0 && "=!<>+-*/%&|^?".contains(src[p - 1])) return null
        p--
        while (p >= 0 && src[p].isWhitespace()) p--
        val end = p + 1
        while (p >= 0 && (src[p].isLetterOrDigit() || src[p] == '_' || src[p] == '$')) p--
        val name = src.substring(p + 1, end)
        if (!IDENT.matches(name)) return null
        if (p >= 0 && src[p] == '.') return null // assigned to a property (a.b = ...), unsupported
        return name
    }

    /** Index just past the closing quote of the literal starting at [i]; skips escaped chars. */
    private fun literalEnd(i: Int): Int {
        val q = src[i]
        var j = i + 1
        while (j < src.length) {
            if (src[j] == q) return min(j + 1, src.length)
            // Skips the escaped character so `\'` does not close the literal; min() clamps a
            // trailing backslash.
            if (src[j] == '\\') j++
            j++
        }
        return min(j, src.length)
    }
}
