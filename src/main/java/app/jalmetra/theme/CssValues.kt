package app.jalmetra.theme

import kotlin.math.abs

/**
 * Small parsers for CSS values: colours (`#rgba`, `rgb()/hsl()/color-mix()`, the
 * CSS named colours), `var()` with fallback, `<length>` units,
 * `calc()/min()/max()/clamp()` with units, shadows, `filter` functions and
 * gradients with their stops. Value lists are split at paren depth 0, so nested
 * colours, var() fallbacks and values containing commas survive.
 */
object CssValues {
    // CSS named colours, name to 6-digit hex.
    private val NAMED = ("aliceblue:f0f8ff,antiquewhite:faebd7,aqua:00ffff,aquamarine:7fffd4,azure:f0ffff," +
        "beige:f5f5dc,bisque:ffe4c4,black:000000,blanchedalmond:ffebcd,blue:0000ff,blueviolet:8a2be2," +
        "brown:a52a2a,burlywood:deb887,cadetblue:5f9ea0,chartreuse:7fff00,chocolate:d2691e,coral:ff7f50," +
        "cornflowerblue:6495ed,cornsilk:fff8dc,crimson:dc143c,cyan:00ffff,darkblue:00008b,darkcyan:008b8b," +
        "darkgoldenrod:b8860b,darkgray:a9a9a9,darkgreen:006400,darkgrey:a9a9a9,darkkhaki:bdb76b," +
        "darkmagenta:8b008b,darkolivegreen:556b2f,darkorange:ff8c00,darkorchid:9932cc,darkred:8b0000," +
        "darksalmon:e9967a,darkseagreen:8fbc8f,darkslateblue:483d8b,darkslategray:2f4f4f,darkslategrey:2f4f4f," +
        "darkturquoise:00ced1,darkviolet:9400d3,deeppink:ff1493,deepskyblue:00bfff,dimgray:696969," +
        "dimgrey:696969,dodgerblue:1e90ff,firebrick:b22222,floralwhite:fffaf0,forestgreen:228b22," +
        "fuchsia:ff00ff,gainsboro:dcdcdc,ghostwhite:f8f8ff,gold:ffd700,goldenrod:daa520,gray:808080," +
        "grey:808080,green:008000,greenyellow:adff2f,honeydew:f0fff0,hotpink:ff69b4,indianred:cd5c5c," +
        "indigo:4b0082,ivory:fffff0,khaki:f0e68c,lavender:e6e6fa,lavenderblush:fff0f5,lawngreen:7cfc00," +
        "lemonchiffon:fffacd,lightblue:add8e6,lightcoral:f08080,lightcyan:e0ffff,lightgoldenrodyellow:fafad2," +
        "lightgray:d3d3d3,lightgreen:90ee90,lightgrey:d3d3d3,lightpink:ffb6c1,lightsalmon:ffa07a," +
        "lightseagreen:20b2aa,lightskyblue:87cefa,lightslategray:778899,lightslategrey:778899," +
        "lightsteelblue:b0c4de,lightyellow:ffffe0,lime:00ff00,limegreen:32cd32,linen:faf0e6,magenta:ff00ff," +
        "maroon:800000,mediumaquamarine:66cdaa,mediumblue:0000cd,mediumorchid:ba55d3,mediumpurple:9370db," +
        "mediumseagreen:3cb371,mediumslateblue:7b68ee,mediumspringgreen:00fa9a,mediumturquoise:48d1cc," +
        "mediumvioletred:c71585,midnightblue:191970,mintcream:f5fffa,mistyrose:ffe4e1,moccasin:ffe4b5," +
        "navajowhite:ffdead,navy:000080,oldlace:fdf5e6,olive:808000,olivedrab:6b8e23,orange:ffa500," +
        "orangered:ff4500,orchid:da70d6,palegoldenrod:eee8aa,palegreen:98fb98,paleturquoise:afeeee," +
        "palevioletred:db7093,papayawhip:ffefd5,peachpuff:ffdab9,peru:cd853f,pink:ffc0cb,plum:dda0dd," +
        "powderblue:b0e0e6,purple:800080,rebeccapurple:663399,red:ff0000,rosybrown:bc8f8f,royalblue:4169e1," +
        "saddlebrown:8b4513,salmon:fa8072,sandybrown:f4a460,seagreen:2e8b57,seashell:fff5ee,sienna:a0522d," +
        "silver:c0c0c0,skyblue:87ceeb,slateblue:6a5acd,slategray:708090,slategrey:708090,snow:fffafa," +
        "springgreen:00ff7f,steelblue:4682b4,tan:d2b48c,teal:008080,thistle:d8bfd8,tomato:ff6347," +
        "turquoise:40e0d0,violet:ee82ee,wheat:f5deb3,white:ffffff,whitesmoke:f5f5f5,yellow:ffff00," +
        "yellowgreen:9acd32")
        .split(',').associate { it.substringBefore(':') to it.substringAfter(':') }

    // Hex, every functional form and the named colours (longest names first so a
    // longer name wins over its prefix). `transparent` counts as a colour.
    private val COLOR_RE = Regex(
        "#[0-9a-fA-F]{3,8}\\b|\\b(?:rgba?|hsla?|hwb|lab|lch|oklab|oklch|color)\\([^()]*\\)|" +
        "\\b(?:${NAMED.keys.sortedByDescending { it.length }.joinToString("|")}|transparent)\\b",
        RegexOption.IGNORE_CASE
    )
    private val FN_RE = Regex("^(rgba?|hsla?|color-mix)\\((.*)\\)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val MIX_PART_RE = Regex("^(.*?)\\s+([\\d.]+)%$", RegexOption.DOT_MATCHES_ALL)
    private val URL_RE = Regex("url\\(\\s*(?:'([^']*)'|\"([^\"]*)\"|([^)\\s]*))\\s*\\)", RegexOption.IGNORE_CASE)
    private val LENGTH_RE = Regex("^\\s*(-?[\\d.]+)(px|em|rem|vw|vh|%)?")
    private val BLUR_RE = Regex("blur\\(\\s*([\\d.]+)px", RegexOption.IGNORE_CASE)
    private val COMPARISON_FNS = listOf("clamp", "min", "max")
    private val QTY_RE = Regex("^(\\d*\\.?\\d+(?:e[+-]?\\d+)?)([a-z%]*)", RegexOption.IGNORE_CASE)
    private val GRADIENT_FN_RE =
        Regex("(?:-webkit-)?(?:repeating-)?(linear|radial|conic)-gradient\\(|-webkit-gradient\\(")
    private val PERCENT_RE = Regex("(-?[\\d.]+)%")
    private val TRANSPARENT_RE = Regex("\\btransparent\\b", RegexOption.IGNORE_CASE)
    // Position keywords as fractions of the box.
    private val POSITION_KEYWORDS = mapOf(
        "left" to 0f, "center" to 0.5f, "right" to 1f,
        "top" to 0f, "bottom" to 1f
    )

    enum class Dim { NUMBER, LENGTH, ANGLE }

    /**
     * `value` is in px for LENGTH and in degrees for ANGLE.
     */
    data class Quantity(val value: Double, val dim: Dim)

    /**
     * Split on [sep] at paren depth 0, so a top-level list splits by commas while
     * a function's arguments such as min(1em, 2em) stay together. Quote-aware: a
     * separator or paren inside '…'/"…" is literal, and a backslash inside quotes
     * escapes the next character.
     */
    fun splitTop(s: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                quote != null -> {
                    cur.append(c)
                    if (c == '\\' && i + 1 < s.length) { cur.append(s[i + 1]); i++ }
                    else if (c == quote) quote = null
                }
                c == '"' || c == '\'' -> { quote = c; cur.append(c) }
                c == '(' || c == '[' -> { depth++; cur.append(c) }
                c == ')' || c == ']' -> { depth--; cur.append(c) }
                // A stray ')' makes depth negative; `<= 0` still lets separators split after it.
                c == sep && depth <= 0 -> { out += cur.toString(); cur.setLength(0) }
                else -> cur.append(c)
            }
            i++
        }
        /**
         * The last piece is always added, so "" → [""] and "a," → ["a", ""].
         */
        out += cur.toString()
        return out
    }

    /**
     * A percentage is scaled by [d]; a bare number is returned unchanged. num("50%", 255.0) →
     * 127.5, num("0.4") → 0.4.
     */
    private fun num(
        s: String,
        d: Double = 1.0,
    ) = s.trim().let { if (it.endsWith("%")) it.dropLast(1).toDouble() / 100 * d else it.toDouble() }

    /** Any CSS `<color>` form we recognise → Rgba (alpha 0..1), or null if it isn't a colour. */
    fun parseColor(input: String): Rgba? {
        val c = input.trim().lowercase()
        // `transparent` is the CSS transparent black (0,0,0,0).
        if (c == "transparent") return Rgba(0.0, 0.0, 0.0, 0.0)
        // css named color (gold/silver/black …)
        NAMED[c]?.let { return hex6(it, 1.0) }

        if (c.startsWith("#")) {
            val hex = c.substring(1)
            if (hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
            val n = when (hex.length) {
                // Short hex doubles each digit: `#f80` → ff, 88, 00.
                3, 4 -> hex.map { "$it$it".toInt(16) }
                6, 8 -> hex.chunked(2).map { it.toInt(16) }
                else -> return null
            }
            // Channels stay 0..255; only the fourth pair or digit becomes alpha: `80` → 128/255 ≈
            // 0.502.
            return Rgba(
                n[0].toDouble(), n[1].toDouble(), n[2].toDouble(),
                if (n.size == 4) n[3] / 255.0 else 1.0
            )
        }
        val m = FN_RE.find(c) ?: return null
        val fn = m.groupValues[1]
        val body = m.groupValues[2]
        if (fn == "color-mix") return parseColorMix(body)
        // Slashes become commas, so `rgb(255 0 0 / 50%)` and `rgb(255,0,0,0.5)` give the same
        // argument list.
        val args = body.replace('/', ',').trim().split(Regex("[,\\s]+")).filter { it.isNotEmpty() }
        return try {
            // rgb channels are percentages of 255 or bare numbers, and alpha is a fraction or
            // percentage: `50%` → 0.5.
            if (fn.startsWith("rgb")) {
                Rgba(
                    num(args[0], 255.0), num(args[1], 255.0), num(args[2], 255.0),
                    if (args.size > 3) num(args[3]) else 1.0
                )
            } else {
                // The hue is bare degrees or `deg`; another unit throws NumberFormatException and
                // the colour is null.
                val h = args[0].removeSuffix("deg").toDouble()
                // saturation and lightness: a percentage, or a bare number out of 100
                val s = if (args[1].endsWith("%")) num(args[1]) else args[1].toDouble() / 100
                val l = if (args[2].endsWith("%")) num(args[2]) else args[2].toDouble() / 100
                val a = if (args.size > 3) num(args[3]) else 1.0
                // The hue is wrapped into 0..1 before conversion, e.g. -30 → 330 → 0.9167. Note
                // the argument order is (h, l, s), not (h, s, l).
                val (r, g, b) = hlsToRgb(((h % 360) + 360) % 360.0 / 360.0, l, s)
                Rgba(r * 255, g * 255, b * 255, a)
            }
        } catch (_: NumberFormatException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }
    }

    private fun hex6(h: String, a: Double) = Rgba(
        h.substring(0, 2).toInt(16).toDouble(), h.substring(2, 4).toInt(16).toDouble(),
        h.substring(4, 6).toInt(16).toDouble(), a
    )

    private fun hlsToRgb(
        h: Double,
        l: Double,
        s: Double,
    ): Triple<Double, Double, Double> {
        if (s == 0.0) return Triple(l, l, l)
        val q = if (l <= 0.5) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun f(t: Double): Double {
            // The double modulo wraps a negative t into 0..1 as well.
            val tt = ((t % 1.0) + 1.0) % 1.0
            return when {
                tt < 1.0 / 6 -> p + (q - p) * 6 * tt
                tt < 1.0 / 2 -> q
                tt < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - tt) * 6
                else -> p
            }
        }
        // Example: h=0, s=1, l=0.5 gives q=1, p=0 and RGB (1, 0, 0).
        return Triple(f(h + 1.0 / 3), f(h), f(h - 1.0 / 3))
    }

    /**
     * `color-mix(in <space>, C [p%], D [p%])` → blended Rgba. Mixed in straight
     * (unpremultiplied) channels including alpha. A missing percentage is the
     * complement of the other, or 50% each when both are missing.
     */
    private fun parseColorMix(body: String): Rgba? {
        val parts = splitTop(body, ',')
        // Exactly three parts: the colour space (not checked) and two colours. A `return null`
        // inside the map returns from parseColorMix.
        if (parts.size != 3) return null
        val mix = parts.drop(1).map {
            val t = it.trim()
            val pm = MIX_PART_RE.find(t)
            val colorText = pm?.groupValues?.get(1) ?: t
            val pct = pm?.groupValues?.get(2)?.toDouble()?.div(100)
            (parseColor(colorText) ?: return null) to pct
        }
        val (c1, p1) = mix[0]
        val (c2, p2) = mix[1]
        val w1: Double; val w2: Double
        when {
            p1 == null && p2 == null -> { w1 = 0.5; w2 = 0.5 }
            p1 == null -> { w2 = p2!!; w1 = 1 - w2 }
            p2 == null -> { w1 = p1; w2 = 1 - w1 }
            else -> { w1 = p1; w2 = p2 }
        }
        // Weights are normalised, so 30%/30% mix half and half. Example: `red 25%, blue` → 0.25
        // red, 0.75 blue. Two zero weights give null.
        val total = w1 + w2
        if (total <= 0) return null
        val a1 = w1 / total; val a2 = w2 / total
        return Rgba(
            c1.r * a1 + c2.r * a2, c1.g * a1 + c2.g * a2,
            c1.b * a1 + c2.b * a2, c1.a * a1 + c2.a * a2
        )
    }

    /** Every colour appearing inside a CSS value (hex + functional forms + names), in order. */
    fun findColors(value: String): List<Rgba> {
        val out = mutableListOf<Rgba>()
        // hwb/lab/lch/oklab/oklch/color() are matched here, but parseColor returns null for them,
        // so they are dropped.
        for (m in COLOR_RE.findAll(value)) parseColor(m.value)?.let(out::add)
        // color-mix() nests parentheses the flat COLOR_RE body (no nested parens) cannot
        // match, so harvest balanced-paren color-mix() spans here and parse each.
        val token = "color-mix("
        // Mix results are appended after all flat matches. The colours inside a mix were already
        // added individually by the first pass.
        var idx = value.indexOf(token, ignoreCase = true)
        while (idx >= 0) {
            // `end` starts on the token's own '(', so depth becomes 1 at once and the loop stops
            // at its matching ')'. When the parens are unbalanced, everything to the end of the
            // string is parsed.
            var depth = 0; var end = idx + token.lastIndex
            while (end < value.length) {
                if (value[end] == '(') depth++
                else if (value[end] == ')') { depth--; if (depth == 0) break }
                end++
            }
            parseColor(value.substring(idx, minOf(end + 1, value.length)))?.let(out::add)
            idx = value.indexOf(token, startIndex = end.coerceAtLeast(0) + 1, ignoreCase = true)
        }
        return out
    }

    /**
     * Resolve `var(--name, fallback)` against a custom-property lookup, recursively, with
     * a depth cap of 12. `resolved` collects names that had no definition and no
     * fallback; those are left in place as `var(name)`.
     */
    fun resolveVars(
        value: String,
        lookup: (String) -> String?,
        resolved: MutableSet<String>? = null,
        depth: Int = 0,
    ): String {
        // The depth cap ends self-referencing definitions such as `--a: var(--a)`; past 12 levels
        // the text is returned unresolved.
        if (!value.contains("var(", ignoreCase = true) || depth > 12) return value
        val out = StringBuilder()
        val low = value.lowercase()
        var i = 0
        while (true) {
            val start = low.indexOf("var(", i)
            if (start < 0) { out.append(value, i, value.length); break }
            out.append(value, i, start)
            // `end` starts on var's '(' so the paren count reaches 0 exactly at its closing ')'.
            var end = start + 3; var d = 0
            while (end < value.length) {
                if (value[end] == '(') d++
                else if (value[end] == ')') {
                    d--; if (d == 0) break
                }
                end++
            }
            val args = splitTop(value.substring(start + 4, minOf(end, value.length)), ',')
            val name = args[0].trim()
            // The fallback was split at its commas and is rejoined: `var(--x, 1px, 2px)` →
            // fallback "1px, 2px".
            val fallback = if (args.size > 1) args.drop(1).joinToString(",").trim() else null
            val def = lookup(name)
            // A definition wins over the fallback. The placeholder `var(name)` is not resolved
            // again, which would only produce itself.
            val v = def ?: fallback ?: run { resolved?.add(name); "var($name)" }
            out.append(
                if (v.contains("var(", ignoreCase = true) && v != "var($name)")
                    resolveVars(v, lookup, resolved, depth + 1) else v
            )
            i = end + 1
            // An unclosed `var(` puts `end` at the string's length, so nothing is left to copy.
            if (i > value.length) break
        }
        return out.toString()
    }

    /** Length → dp: px, em, rem (16 base). */
    fun lengthDp(v: String): Float? {
        val m = LENGTH_RE.find(v) ?: return null
        val n = m.groupValues[1].toDoubleOrNull() ?: return null
        val u = m.groupValues[2].ifEmpty { "px" }
        // Only the leading number counts (`10px solid` → 10). em/rem: 1.5em → 24; a trailing %, vw
        // or vh gives null.
        return when (u) { "px" -> n.toFloat(); "em", "rem" -> (n * 16).toFloat(); else -> null }
    }

    /**
     * Only px blur values are read.
     */
    fun blurDp(v: String): Float? = BLUR_RE.find(v)?.groupValues?.get(1)?.toFloatOrNull()

    /**
     * Evaluate a `<length>`, `<number>` or `<angle>` value: plain values, units, and
     * `calc()`/`min()`/`max()`/`clamp()` by a small recursive-descent parser. em/rem
     * are 16px, vw/vh use a fixed viewport. Returns a Quantity so callers check the
     * dimension; '*'/'/' need a number on one side, '+'/'-' need matching dimensions
     * unless one side is zero. Null on var(), unknown units or a parse failure.
     */
    fun quantity(input: String): Quantity? {
        val s = input.trim()
        if (s.isEmpty() || s.contains("var(", ignoreCase = true)) return null
        var pos = 0
        fun skip() { while (pos < s.length && s[pos].isWhitespace()) pos++ }
        fun unit(n: Double, u: String): Quantity? = when (u.lowercase()) {
            "" -> Quantity(n, Dim.NUMBER)
            "px" -> Quantity(n, Dim.LENGTH)
            "vh" -> Quantity(n * 533.3333333333334 / 100, Dim.LENGTH)
            "vw" -> Quantity(n * 853.3333333333334 / 100, Dim.LENGTH)
            "em", "rem" -> Quantity(n * 16, Dim.LENGTH)
            "deg" -> Quantity(n, Dim.ANGLE)
            "rad" -> Quantity(n * 180 / Math.PI, Dim.ANGLE)
            "turn" -> Quantity(n * 360, Dim.ANGLE)
            "grad" -> Quantity(n * 0.9, Dim.ANGLE)
            else -> null
        }
        // `lateinit` lets factor() call expr() for parentheses and function arguments before the
        // lambda is assigned below; this is the mutual recursion of the descent parser.
        lateinit var expr: () -> Quantity?

        fun factor(): Quantity? {
            skip()
            if (pos >= s.length) return null
            // Comparison functions are tried before numbers so `min(` is never read as a quantity.
            // A `pos` past the end is caught above.
            val cmp = COMPARISON_FNS.firstOrNull { s.startsWith("$it(", pos, ignoreCase = true) }
            if (cmp != null) {
                pos += cmp.length + 1
                val args = mutableListOf<Quantity>()
                while (true) {
                    args += expr() ?: return null
                    skip()
                    if (pos < s.length && s[pos] == ',') pos++ else break
                }
                if (pos >= s.length || s[pos] != ')') return null
                pos++
                val dim = args.firstOrNull { it.value != 0.0 }?.dim ?: args[0].dim
                if (args.any { it.dim != dim && it.value != 0.0 }) return null
                val value = when (cmp) {
                    "min" -> args.minOf { it.value }
                    "max" -> args.maxOf { it.value }
                    else -> if (args.size == 3) maxOf(args[0].value, minOf(args[1].value, args[2].value)) else return null
                }
                return Quantity(value, dim)
            }
            if (s.startsWith("calc(", pos, ignoreCase = true)) {
                // step onto calc's own '(' so the parenthesised branch below reads it
                pos += "calc".length
            }
            return when {
                s[pos] == '(' -> {
                    pos++
                    val inner = expr() ?: return null
                    skip()
                    if (pos >= s.length || s[pos] != ')') return null
                    pos++
                    inner
                }
                s[pos] == '+' -> {
                    pos++
                    factor()
                }
                s[pos] == '-' -> {
                    pos++
                    factor()?.let { it.copy(value = -it.value) }
                }
                else -> {
                    // QTY_RE has no sign (the unary branches handle it) and allows an exponent:
                    // `1e3px` → 1000 px. In `2em` the `e` is not an exponent because no digit
                    // follows it. A `%` unit reaches unit() and yields null.
                    val m = QTY_RE.find(s.substring(pos)) ?: return null
                    pos += m.value.length
                    m.groupValues[1].toDoubleOrNull()?.let { unit(it, m.groupValues[2]) }
                }
            }
        }

        fun term(): Quantity? {
            var left = factor() ?: return null
            while (true) {
                skip()
                // '*' needs a number on at least one side (2*10px → 20 LENGTH). '/' needs a
                // non-zero number divisor (10px/2 → 5); dividing by zero or by a length is null.
                if (pos >= s.length || (s[pos] != '*' && s[pos] != '/')) return left
                val op = s[pos++]
                val right = factor() ?: return null
                left = if (op == '*') {
                    when {
                        left.dim == Dim.NUMBER -> Quantity(left.value * right.value, right.dim)
                        right.dim == Dim.NUMBER -> Quantity(left.value * right.value, left.dim)
                        else -> return null
                    }
                } else {
                    if (right.dim != Dim.NUMBER || right.value == 0.0) return null
                    Quantity(left.value / right.value, left.dim)
                }
            }
        }

        expr = {
            var left = term()
            while (left != null) {
                skip()
                if (pos >= s.length || (s[pos] != '+' && s[pos] != '-')) break
                val op = s[pos++]
                val right = term()
                // '+' and '-' need the same dimension unless one side is exactly zero. So `0 +
                // 10px` is allowed, but `10px + 1deg` makes the whole expression null.
                left = if (right == null || !(left.dim == right.dim || left.value == 0.0 || right.value == 0.0)) {
                    null
                } else {
                    // A numeric zero on the left takes the right side's dimension, so `0 + 10px`
                    // is 10 LENGTH rather than a NUMBER.
                    val dim = if (left.value == 0.0 && left.dim == Dim.NUMBER) right.dim else left.dim
                    Quantity(if (op == '+') left.value + right.value else left.value - right.value, dim)
                }
            }
            left
        }
        val result = expr() ?: return null
        skip()
        // Trailing input rejects the value, so `10px 20px` is null rather than 10.
        return result.takeIf { pos == s.length }
    }

    /** Evaluate a CSS length to px (a unitless 0 counts); null for anything else. */
    fun lengthPx(v: String): Double? = quantity(v)?.takeIf { it.dim == Dim.LENGTH || (it.dim == Dim.NUMBER && it.value == 0.0) }?.value

    /** Top-level `fn(args)` call sites in a transform/filter value: (name, split args). */
    fun functions(v: String): List<Pair<String, List<String>>> {
        val result = mutableListOf<Pair<String, List<String>>>()
        val head = Regex("([a-zA-Z-][a-zA-Z0-9-]*)\\(")
        var from = 0
        while (true) {
            val m = head.find(v, from) ?: break
            var depth = 0; var end = m.range.last
            while (end < v.length) {
                if (v[end] == '(') depth++
                else if (v[end] == ')') { depth--; if (depth == 0) break }
                end++
            }
            val args = splitTop(v.substring(m.range.last + 1, minOf(end, v.length)), ',').map { it.trim() }
            result += m.groupValues[1].lowercase() to args
            // Scanning resumes after the closing paren, so calls nested inside arguments are not
            // reported separately.
            from = end + 1
            if (from >= v.length) break
        }
        return result
    }

    /** The factor of the first `scale()` in a transform when it is uniform, else null. */
    fun transformScale(v: String): Double? {
        val call = functions(v).firstOrNull { it.first == "scale" } ?: return null
        val a = call.second.getOrNull(0)?.let { quantity(it) }?.takeIf { it.dim == Dim.NUMBER }?.value ?: return null
        // A second argument that is present but not a plain number makes the result null: scale(2)
        // → 2, scale(2, 3) → null.
        val b = call.second.getOrNull(1)?.let { quantity(it)?.takeIf { q -> q.dim == Dim.NUMBER }?.value ?: return null } ?: a
        return a.takeIf { abs(it - b) < 1e-6 }
    }

    /**
     * A parsed shadow component: offsets/blur/spread in px, signed. `color` is null
     * when none was declared.
     */
    data class Shadow(
        val x: Double, val y: Double, val blur: Double,
        val spread: Double, val color: Rgba?, val inset: Boolean,
    )

    /**
     * Parse comma-separated shadows. A colour in any position and the `inset`
     * keyword are allowed; any length that can't be evaluated drops the whole
     * shadow. For `filter`, each drop-shadow(...) body is one shadow.
     */
    fun shadows(
        value: String,
        property: String,
    ): List<Shadow> {
        val parts = if (property == "filter")
            /**
             * Each drop-shadow() body becomes one shadow string.
             */
            functions(value).filter { it.first == "drop-shadow" }.map { it.second.joinToString(",") }
        else splitTop(value, ',')
        val out = mutableListOf<Shadow>()
        for (part in parts) {
            val s = part.trim()
            if (s.isEmpty() || s.equals("none", true)) continue
            val mix = mixOf(s)
            val color = if (mix != null) parseColor(mix) else findColors(s).firstOrNull()
            // Colours are blanked first so the spaces inside `rgb(0 0 0)` do not create extra
            // words.
            val words = splitTop((mix?.let { s.replace(it, " ") } ?: s).replace(COLOR_RE, " ").trim(), ' ').map { it.trim() }.filter { it.isNotEmpty() }
            val inset = words.any { it.equals("inset", true) }
            val lengths = words.filterNot { it.equals("inset", true) }
            val n = lengths.map { lengthPx(it) }
            // At least two lengths are needed, and any unparsable word drops the shadow. `inset 0
            // 2px 4px black` → x 0, y 2, blur 4, spread 0, inset; lengths after the fourth are
            // ignored.
            if (n.size < 2 || n.any { it == null }) continue
            out += Shadow(n[0]!!, n[1]!!, n.getOrNull(2) ?: 0.0, n.getOrNull(3) ?: 0.0, color, inset)
        }
        return out
    }

    /** The largest blur radius (px) among visible outer shadows whose offsets stay
     *  within half their blur, i.e. glows rather than drop shadows. Inset shadows are ignored. */
    fun glowDp(value: String, property: String): Float? =
        shadows(value, property)
            .filter { !it.inset && it.blur > 0 && (it.color?.let { c -> c.a > 0.05 } != false) &&
                      kotlin.math.abs(it.x) <= it.blur / 2 && kotlin.math.abs(it.y) <= it.blur / 2 }
            .maxOfOrNull { it.blur }?.toFloat()

    /**
     * A text-shadow used as an outline: at least three sharp, small-offset layers
     * in one colour around the glyph. Returns (thickness, color), or null when it
     * is a glow or a drop shadow rather than an outline.
     */
    fun textShadowStroke(value: String): Pair<Float, Rgba>? {
        val list = shadows(value, "text-shadow")
        if (list.size < 3) return null
        val color = list[0].color ?: return null
        if (color.a < 0.5) return null
        if (list.any {
                // Colours are compared without alpha, as opaque hex.
                it.blur > 2 || abs(it.x) > 3 || abs(it.y) > 3 ||
                    it.color == null || it.color.opaque().toHex() != color.opaque().toHex()
            }) return null
        // The layers must reach both directions on both the horizontal and the
        // vertical axis, or it is a drop shadow.
        if (list.none { it.x < 0 } || list.none { it.x > 0 }) return null
        if (list.none { it.y < 0 } || list.none { it.y > 0 }) return null
        // The thickness is the largest offset along either axis: four layers at ±1px → 1.
        val sweeps = list.maxOf { kotlin.math.max(kotlin.math.abs(it.x), kotlin.math.abs(it.y)) }
        return if (sweeps > 0) sweeps.toFloat() to color else null
    }

    /** [value] with every colour function/name replaced by a space. */
    fun withoutColors(value: String): String = COLOR_RE.replace(value, " ")

    /** The first top-level `color-mix(...)` word in [s], or null. */
    private fun mixOf(s: String): String? =
        splitTop(s.trim(), ' ').map { it.trim() }.firstOrNull { it.startsWith("color-mix(", ignoreCase = true) }

    /** A text-shadow's widest blur radius (px); 0 when there's no text-shadow. */
    fun textShadowBlurDp(value: String): Float =
        shadows(value, "text-shadow").maxOfOrNull { it.blur }?.toFloat() ?: 0f

    /** Resolve the px width of a `border`/`border-width` value: it is zero whenever
     *  `<line-style>` is `none`/`hidden`, else the `<line-width>` keyword (thin 1 /
     *  medium 3 / thick 5) or an absolute length; null when there is none of those. */
    fun borderWidthDp(value: String): Float? {
        val words = splitTop(value.replace(COLOR_RE, " ").trim(), ' ').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (words.any { it == "none" || it == "hidden" }) return 0f
        for (w in words) {
            when (w) {
                "none", "hidden" -> return 0f
                "thin" -> return 1f
                "medium" -> return 3f
                "thick" -> return 5f
            }
            // A percentage is skipped; the first keyword or length found decides the width.
            if (!w.endsWith("%")) lengthPx(w)?.let { return it.toFloat() }
        }
        return null
    }

    /** First url(...) in a value, quote-stripped, else null. */
    fun firstUrl(v: String): String? {
        val m = URL_RE.find(v) ?: return null
        // Groups 1 and 2 are the quoted forms, group 3 the bare one; a blank URL gives null.
        return (m.groups[1] ?: m.groups[2] ?: m.groups[3])?.value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** The first gradient in a value, or null. */
    fun parseGradient(v: String): ThemeGradient? {
        // The match is made on a lower-cased copy, and its ranges are reused on the original [v]
        // in gradientAt.
        val m = GRADIENT_FN_RE.find(v.lowercase()) ?: return null
        return gradientAt(v, m)
    }

    /**
     * A background value as its gradient layers plus the colour of its last layer
     * when that layer is neither a gradient nor a url(); null when it has neither.
     */
    fun parseFill(v: String): ThemeFill? {
        val gradients = mutableListOf<ThemeGradient>()
        val layers = splitTop(v, ',').map { it.trim() }.filter { it.isNotEmpty() }
        var color: Int? = null
        layers.forEachIndexed { i, layer ->
            val m = GRADIENT_FN_RE.find(layer.lowercase())
            if (m != null) {
                gradientAt(layer, m)?.let(gradients::add)
            } else if (i == layers.lastIndex && !layer.contains("url(", ignoreCase = true)) {
                // The colour comes only from the last layer; a url() layer there gives no colour.
                color = findColors(layer).lastOrNull()?.toArgb()
            }
        }
        if (gradients.isEmpty() && color == null) return null
        return ThemeFill(gradients, color)
    }

    /** The gradient whose opening `name(` is [m] within [s]. */
    private fun gradientAt(s: String, m: MatchResult): ThemeGradient? {
        var end = m.range.last; var depth = 0
        while (end < s.length) {
            if (s[end] == '(') depth++
            else if (s[end] == ')') { depth--; if (depth == 0) break }
            end++
        }
        var parts = splitTop(s.substring(m.range.last + 1, minOf(end, s.length)), ',')
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        val kind = m.groupValues.getOrNull(1) ?: ""
        // no kind: the legacy -webkit-gradient(...)
        if (kind.isEmpty()) return webkitGradient(parts)
        val first = parts[0].lowercase()
        // The default is 180°, top to bottom; it is kept when a linear gradient starts directly
        // with a colour stop.
        var angle = 180f
        val radial: ThemeRadial?
        if (kind == "linear") {
            val a = angleOf(first)
            if (a != null) {
                angle = a
                parts = parts.drop(1)
            } else if (first.startsWith("to ")) {
                // The words are sorted so `to top right` and `to right top` both match "right top"
                // → 45°.
                angle = when (first.removePrefix("to ").split(Regex("\\s+")).sorted().joinToString(" ")) {
                    "top" -> 0f
                    "right" -> 90f
                    "bottom" -> 180f
                    "left" -> 270f
                    "right top" -> 45f
                    "bottom right" -> 135f
                    "bottom left" -> 225f
                    "left top" -> 315f
                    else -> 180f
                }
                parts = parts.drop(1)
            }
            radial = null
        } else if (findColors(parts[0]).isEmpty()) {
            // a leading shape/position argument rather than a colour stop
            radial = if (kind == "radial") radialShape(first) else null
            parts = parts.drop(1)
        } else if (kind == "radial") {
            radial = ThemeRadial()
        } else {
            radial = null
        }
        val colors = mutableListOf<Rgba>()
        val clear = mutableListOf<Boolean>()
        val positions = mutableListOf<Float?>()
        for (stop in parts) {
            val mix = mixOf(stop)
            val c = (if (mix != null) parseColor(mix) else findColors(stop).firstOrNull()) ?: continue
            // positions outside the colour itself; a stop may carry two
            val pcts = PERCENT_RE.findAll(COLOR_RE.replace(mix?.let { stop.replace(it, " ") } ?: stop, " "))
                .mapNotNull { it.groupValues[1].toFloatOrNull()?.let { p -> p / 100f } }
                .toList()
            // A stop is only "clear" when it literally says `transparent` and its parsed colour
            // has zero alpha; rgba(…,0) stops keep their own channels.
            val isClear = TRANSPARENT_RE.containsMatchIn(stop) && c.a == 0.0
            for (p in pcts.take(2).ifEmpty { listOf(null) }) {
                colors += c
                clear += isClear
                positions.add(p)
            }
        }
        if (colors.isEmpty()) return null
        // A single colour is doubled into a solid two-stop gradient.
        if (colors.size == 1) {
            colors += colors[0]
            clear += clear[0]
            positions.add(null)
        }
        // a `transparent` stop fades the nearest non-transparent neighbour's colour
        for (i in colors.indices) {
            if (!clear[i]) continue
            val from = (i - 1 downTo 0).firstOrNull { !clear[it] }
                ?: (i + 1 until colors.size).firstOrNull { !clear[it] }
                ?: continue
            colors[i] = colors[from].copy(a = 0.0)
        }
        return ThemeGradient(angle, colors.map { it.toArgb() }, fillStops(positions), radial)
    }

    /**
     * The legacy `-webkit-gradient(linear, <point>, <point>, from(..), color-stop(..), to(..))`;
     * only horizontal or vertical lines are supported.
     */
    private fun webkitGradient(parts: List<String>): ThemeGradient? {
        if (parts.size < 4 || parts[0].lowercase() != "linear") return null
        fun point(p: String): Pair<Float, Float>? {
            fun one(t: String): Float? =
                POSITION_KEYWORDS[t] ?: t.removeSuffix("%").toFloatOrNull()?.takeIf { t.endsWith("%") }?.let { it / 100f }
            val xy = p.trim().lowercase().split(Regex("\\s+"))
            if (xy.size != 2) return null
            val x = one(xy[0]) ?: return null
            val y = one(xy[1]) ?: return null
            return x to y
        }
        val (x1, y1) = point(parts[1]) ?: return null
        val (x2, y2) = point(parts[2]) ?: return null
        // the angle, and where the line starts and ends as fractions along it
        val (angle, lineStart, lineEnd) = if (x1 == x2 && y1 != y2) {
            // On a vertical line the angle is 180° going down and 0° going up. Going up, the
            // fractions are measured from the bottom (1 - y), so `0% 100%` → `0% 0%` gives angle
            // 0, start 0, end 1.
            Triple(if (y2 > y1) 180f else 0f, if (y2 > y1) y1 else 1 - y1, if (y2 > y1) y2 else 1 - y2)
        } else if (y1 == y2 && x1 != x2) {
            Triple(if (x2 > x1) 90f else 270f, if (x2 > x1) x1 else 1 - x1, if (x2 > x1) x2 else 1 - x2)
        } else {
            return null
        }
        val colors = mutableListOf<Int>()
        val stops = mutableListOf<Float>()
        for (p in parts.drop(3)) {
            val low = p.lowercase()
            val inner = p.substringAfter('(', "").substringBeforeLast(')')
            val (at, colorText) = when {
                low.startsWith("from(") -> 0f to inner
                low.startsWith("to(") -> 1f to inner
                low.startsWith("color-stop(") -> {
                    val args = splitTop(inner, ',')
                    if (args.size != 2) return null
                    val n = args[0].trim()
                    val f = (if (n.endsWith("%")) n.dropLast(1).toFloatOrNull()?.let { it / 100f } else n.toFloatOrNull())
                        ?: return null
                    f to args[1]
                }
                else -> return null
            }
            val rgba = findColors(colorText).firstOrNull() ?: return null
            colors += rgba.toArgb()
            // The stop's 0..1 position is mapped onto the line's span, e.g. a line from 0.25 to
            // 0.75 puts from() at 0.25 and to() at 0.75.
            stops += ((lineEnd - lineStart) * at + lineStart).coerceIn(0f, 1f)
        }
        if (colors.size < 2) return null
        // from(), to() and color-stop() may come in any order, so the stops are sorted together
        // with their colours.
        val order = stops.indices.sortedBy { stops[it] }
        return ThemeGradient(angle, order.map { colors[it] }, order.map { stops[it] })
    }

    /**
     * Stop positions with the gaps filled: a missing first/last is 0/1, missing
     * ones between are spaced evenly, and each is clamped to 0..1 and never below
     * the one before. Empty when no position was given at all.
     */
    private fun fillStops(stops: List<Float?>): List<Float> {
        if (stops.all { it == null }) return emptyList()
        val s = stops.toMutableList()
        if (s.first() == null) s[0] = 0f
        if (s.last() == null) s[s.lastIndex] = 1f
        var i = 0
        while (i < s.size) {
            if (s[i] != null) { i++; continue }
            val prev = i - 1
            var next = i
            // A non-null entry always follows, because the last slot was set to 1 above; likewise
            // `prev` is never -1.
            while (s[next] == null) next++
            val a = s[prev]!!
            val b = s[next]!!
            while (i < next) {
                // Gaps are filled linearly between known neighbours. [null, 0.3, null, null, null]
                // → [0, 0.3, 0.533, 0.767, 1].
                s[i] = (b - a) * (i - prev) / (next - prev) + a
                i++
            }
            i = next
        }
        var run = Float.NEGATIVE_INFINITY
        // Each stop is clamped to 0..1 and never falls below the previous one: [0.5, 0.2] → [0.5,
        // 0.5].
        return s.map { run = maxOf(it!!.coerceIn(0f, 1f), run); run }
    }

    /** The leading argument of radial-gradient(): shape, size or extent, and `at <position>`. */
    private fun radialShape(s: String): ThemeRadial {
        // (fraction of the box, dp offset)
        fun value(t: String): Pair<Float, Float>? =
            if (t.endsWith("%")) t.dropLast(1).toFloatOrNull()?.let { it / 100f to 0f }
            else lengthDp(t)?.let { 0f to it }
        val words = s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val at = words.indexOf("at")
        val shape = if (at >= 0) words.subList(0, at) else words
        val position = if (at >= 0) words.subList(at + 1, words.size) else emptyList()
        val sizes = shape.filterNot { it.endsWith("%") }.mapNotNull { lengthDp(it) }
        // A shape counts as a circle when it says `circle`, or when exactly one length is given
        // without `ellipse`.
        val circle = "circle" in shape || ("ellipse" !in shape && sizes.size == 1)
        val extent = shape.firstOrNull { it in ThemeRadial.EXTENTS } ?: "farthest-corner"
        // with three or more words a keyword may be followed by its own offset
        val withOffsets = position.size >= 3
        var x: Pair<Float, Float>? = null
        var y: Pair<Float, Float>? = null
        var i = 0
        while (i < position.size) {
            val w = position[i]
            val k = POSITION_KEYWORDS[w]
            if (k != null) {
                val offset = if (withOffsets && w != "center") {
                    // With three or more words, a keyword may take the next non-keyword as an
                    // offset. `right 10px` gives x = (1, -10dp): right and bottom count offsets
                    // back from the far edge.
                    position.getOrNull(i + 1)?.takeIf { POSITION_KEYWORDS[it] == null }?.let { value(it) }
                } else {
                    null
                }
                if (offset != null) i++
                val fromFar = w == "right" || w == "bottom"
                val p = when {
                    offset == null -> k to 0f
                    fromFar -> (k - offset.first) to -offset.second
                    else -> (k + offset.first) to offset.second
                }
                when (w) {
                    "left", "right" -> x = p
                    "top", "bottom" -> y = p
                    else -> if (x == null) x = p else y = p
                }
            } else {
                val p = value(w)
                if (p != null) {
                    if (x == null) x = p else y = p
                }
            }
            i++
        }
        if (position.size == 1 && (position[0] == "top" || position[0] == "bottom")) x = null
        return ThemeRadial(
            circle, x?.first ?: 0.5f, y?.first ?: 0.5f, x?.second ?: 0f, y?.second ?: 0f,
            extent, sizes.getOrNull(0), if (circle) null else sizes.getOrNull(1)
        )
    }

    /** An `<angle>` in degrees, normalised to 0..360, or null. */
    private fun angleOf(s: String): Float? {
        // Only the full token is accepted, so `to right` or `45` give null. `-90deg` → 270 and
        // `0.25turn` → 90.
        val m = Regex("^(-?[\\d.]+)(deg|turn|rad|grad)$").find(s) ?: return null
        var a = m.groupValues[1].toFloatOrNull() ?: return null
        when (m.groupValues[2]) {
            "turn" -> a *= 360f
            "grad" -> a *= 0.9f
            "rad" -> a = (a * 180.0 / Math.PI).toFloat()
        }
        return (a % 360f + 360f) % 360f
    }
}
