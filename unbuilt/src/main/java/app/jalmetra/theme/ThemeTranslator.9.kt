package app.jalmetra.theme

// Helpers that read CSS selectors, colours, lengths, weights, durations and filters and turn
// them into theme values.
object ThemeTranslator {

    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)



    private val NOT_RE = Regex(""":not\((?:[^()]|\([^()]*\))*\)""")

    /**
     * Merges the frames and the reflection read into [extras] into [spec]'s layout.
     * Returns [spec] unchanged if none were set.
     */
    private fun withExtras(spec: ThemeSpec, extras: Extras): ThemeSpec {
        val (wide, tall) = frames(extras)
        // Reflection from the box gap; the mask fade gives its two fade values, else 1 and 1.
        val reflection = extras.boxGap?.let { blur ->
            val fade = extras.boxMask?.let { reflectionFade(it) } ?: (1.0 to 1.0)
            ThemeReflection(
                opacity = fade.first.toFloat(),
                blurPx = blur.toFloat(),
                stretch = fade.second.toFloat(),
            )
        }
        val merged = ThemeLayout(
            frameWide = wide, frameTall = tall,
            reflection = reflection,
        )
        /**
         * An empty result returns [spec] as is and records no rule ids.
         */
        if (merged.isEmpty) return spec
        // Record the rule ids behind the reflection as emitted.
        if (reflection != null) extras.emitted.addAll(extras.rids["reflection"].orEmpty())
        /**
         * A spec without a layout starts from an empty one before the overlay.
         */
        val current = spec.layout ?: ThemeLayout()
        return spec.copy(layout = current.overlay(merged))
    }

    /** Adds a `transform` candidate for [subject] under [prop]. */
    private fun tiltDeclAdd(
        cands: Cands, d: Double, rule: Rule, subject: String, ascii: Boolean,
        prop: String, v: String,
    ) {
        cands.add(prop, v, d, rule.id, subject, "transform", ascii)
    }

    /** The angle of a function's first argument (a bare 0 included); null if absent or not an angle. */
    private fun angleArg(args: List<String>): Double? =
        CssValues.quantity(args.firstOrNull() ?: return null)?.run {
            when {
                dim == CssValues.Dim.ANGLE -> value
                // A unitless 0 is accepted as zero degrees, e.g. `rotate(0)`.
                dim == CssValues.Dim.NUMBER && value == 0.0 -> 0.0
                else -> null
            }
        }

    /**
     * True when [ascii] is set, when the subject's layout is an icon, or when one of the
     * selector's names is a library `allcollections_…` class.
     */
    private fun notALibraryTile(
        subject: String, info: SubjectInfo, ascii: Boolean, map: SteamClassMap,
    ): Boolean {
        // Ascii and icon subjects return before any selector names are looked up.
        if (ascii || info.layout?.role == LayoutRole.ICON) return true
        return selectorNames(subject, map).any {
            it.startsWith("allcollections_")
        }
    }

    /**
     * True when the selector (outside `:not(...)`) uses a top-level `+` / `~` combinator, or
     * when an ancestor compound matches [STRUCTURAL_RE].
     */
    private fun selectsSomeTiles(subject: String): Boolean {
        // `:not(...)` groups are removed first, so a `+` or `~` inside them never counts. The
        // pattern allows one level of nested parentheses, e.g. `:not(:nth-child(2))`.
        val core = NOT_RE.replace(subject, "")
        var depth = 0
        var quote: Char? = null
        for (ch in core) {
            when {
                // Inside a quoted attribute value, `+`, `~` and brackets are skipped, so
                // `[title~="a+b"]` adds no combinator.
                quote != null -> if (ch == quote) quote = null
                ch == '"' || ch == '\'' -> quote = ch
                ch == '(' || ch == '[' -> depth++
                ch == ')' || ch == ']' -> depth--
                depth == 0 && (ch == '+' || ch == '~') -> return true
            }
        }
        // Every compound but the last is an ancestor.
        return splitCompounds(core).dropLast(1).any { STRUCTURAL_RE.containsMatchIn(it) }
    }

    /**
     * Splits a selector into its compounds, each paired with the combinator before it
     * (`' '` for descendant or none). Brackets, parentheses and quotes are respected, so
     * `a[data-x~="y"]` stays one compound.
     */
    private fun selectorParts(sel: String): List<Pair<Char, String>> {
        val parts = arrayListOf<Pair<Char, String>>()
        val buf = StringBuilder()
        var comb: Char = ' '
        fun flush() {
            // Returning early on an empty buffer keeps a pending combinator. In `a > b`, the
            // spaces around `>` flush nothing, so `b` still pairs with `>`.
            if (buf.isEmpty()) return
            parts.add(comb to buf.toString())
            buf.setLength(0)
            comb = ' '
        }
        var depth = 0
        var quote: Char? = null
        for (ch in sel.trim()) {
            when {
                quote != null -> { buf.append(ch); if (ch == quote) quote = null }
                ch == '"' || ch == '\'' -> { quote = ch; buf.append(ch) }
                ch == '[' || ch == '(' -> { depth++; buf.append(ch) }
                ch == ']' || ch == ')' -> { depth--; buf.append(ch) }
                depth == 0 && (ch == '>' || ch == '+' || ch == '~') -> {
                    // Flush first, because flush resets the combinator to a space. Setting it
                    // afterwards ties it to the next compound.
                    flush(); comb = ch
                }
                depth == 0 && ch.isWhitespace() -> flush()
                else -> buf.append(ch)
            }
        }
        // The final flush adds the last compound, since no combinator or whitespace follows it.
        flush()
        return parts
    }

    /**
     * Drops a trailing `_`; a bare `RecentGames…` key (no `_`) gains the
     * `gamepadhomerecentgames_` prefix. Other names pass through.
     */
    private fun shelfName(raw: String): String {
        val name = raw.removeSuffix("_")
        // Example: `RecentGames_` becomes `RecentGames` and then
        // `gamepadhomerecentgames_RecentGames`. `RecentGames_Foo` keeps its inner `_` and passes
        // through.
        if ('_' in name || !name.startsWith("RecentGames")) return name
        return "gamepadhomerecentgames_$name"
    }

    /** Adds one typography candidate for [subject] from the CSS property [key]. */
    private fun typeDeclAdd(
        cands: Cands, d: Double, rule: Rule, subject: String,
        key: String, ascii: Boolean, prop: String, value: String,
    ) {
        cands.add(prop, value, d, rule.id, subject, key, ascii)
    }

    /**
     * A CSS font-size in absolute `px` only; values with `em`, `%`, `vh` or `vw`, and
     * non-positive sizes, return null.
     */
    private fun fontPx(value: String): Double? {
        val v = value.trim().lowercase()
        // Any unit marker rejects the whole value, so mixed values such as `calc(1em + 2px)`
        // return null rather than a partial px size.
        if ("px" !in v || "em" in v || "%" in v || "vh" in v || "vw" in v) return null
        return CssValues.lengthPx(v)?.takeIf { it > 0 }
    }

    /**
     * A CSS font-weight → the schema's weight, or null when the value doesn't map to one.
     * Accepts the `bold`/`normal`/`lighter` keywords (`bolder` → 700) and any numeric weight
     * in 1..1000, routed through [ThemeTypography.weight].
     */
    private fun cssWeight(value: String): Int? = when (val v = value.trim().lowercase()) {
        "bold", "bolder" -> 700
        "normal" -> 400
        "lighter" -> 300
        else -> v.toIntOrNull()?.takeIf { it in 1..1000 }?.let { ThemeTypography.weight(it) }
    }

    /**
     * A CSS letter-spacing → `em`. `normal` → 0; em passes through; rem → null; other lengths
     * are divided by [lineHeightPx]. The result is clamped; unresolvable → null.
     */
    private fun letterSpacingEm(value: String, lineHeightPx: Double): Double? {
        val v = value.trim().lowercase()
        val em = when {
            v == "normal" -> 0.0
            // Checked before the `em` branch because every `rem` value also ends in `em` and would
            // otherwise be read as an em number.
            v.endsWith("rem") -> null
            v.endsWith("em") -> v.removeSuffix("em").trim().toDoubleOrNull()
            else -> CssValues.lengthPx(v)?.let { it / lineHeightPx }
        } ?: return null
        return em.coerceIn(-0.10, 0.3f.toDouble())
    }

    /**
     * A `transition` value's duration in seconds: the first layer naming one of [props] with a
     * positive duration, clamped to 0.5..60 seconds. Null if there is none.
     */
    private fun slideSeconds(transition: String, props: Set<String>): Double? {
        for (layer in CssValues.splitTop(transition, ',')) {
            val tokens = layer.trim().split(Regex("\\s+"))
            // A property only counts when it is a whole whitespace-separated token of the layer.
            if (tokens.none { it in props }) continue
            val m = DURATION_RE.find(layer) ?: continue
            val n = m.groupValues[1].toDoubleOrNull() ?: continue
            // Example: `250ms` gives 0.25 s, which the clamp below raises to 0.5.
            val seconds = if (m.groupValues[2].lowercase() == "ms") n / 1000.0 else n
            // A zero duration does not end the search; a later layer naming the same property can
            // still supply one.
            if (seconds > 0) return seconds.coerceIn(0.5, 60.0)
        }
        return null
    }

    /** A percent/ratio → fraction: `0.7` → 0.7, `70%` → 0.7. */
    private fun fraction(raw: String): Double? {
        val v = raw.trim()
        return if (v.endsWith("%")) v.dropLast(1).trim().toDoubleOrNull()?.div(100)
        else v.toDoubleOrNull()
    }

    /**
     * A hero `filter` stack → the hero dials: overlay, blur and saturation. `none` resets all
     * three; functions it can't map add nothing.
     */
    private fun heroFilter(value: String): List<Pair<String, String>> {
        if (value.trim() == "none") return listOf(
            "heroOverlay" to fmt(0.0),
            "heroBlur" to fmt(0.0),
            "heroSaturation" to fmt(1.0),
        )
        val out = mutableListOf<Pair<String, String>>()
        for ((name, args) in CssValues.functions(value)) {
            // Functions with no arguments are skipped.
            val arg = args.firstOrNull() ?: continue
            when (name) {
                "brightness" -> fraction(arg)?.let {
                    // brightness(B) → overlay = (1 − B) / 0.5, clamped to 0..1.5.
                    out += "heroOverlay" to fmt(((1 - it) / 0.5).coerceIn(0.0, 1.5))
                }
                "blur" -> CssValues.lengthPx(arg)?.let { out += "heroBlur" to fmt(it.coerceAtLeast(0.0)) }
                "grayscale" -> fraction(arg)?.let { out += "heroSaturation" to fmt((1 - it).coerceIn(0.0, 1.0)) }
                "saturate" -> fraction(arg)?.let { out += "heroSaturation" to fmt(it.coerceIn(0.0, 1.0)) }
            }
        }
        return out
    }

    /** The field a property key lands on: [LAYOUT_FIELD_KEYS], then [NESTED_FIELD_KEYS];
     *  an unknown key keeps its own name. */
    private fun fieldOfKey(key: String): String =
        LAYOUT_FIELD_KEYS[key] ?: NESTED_FIELD_KEYS[key] ?: key

    /** The default accent: the palette's own text colour (opaque) if it has one, else black on a
     *  light ground and white on a dark one. */
    private fun neutralAccent(spec: ThemeSpec): Int {
        // The text colour's alpha is forced to opaque.
        spec.text?.let { return Rgba.fromArgb(it).opaque().toArgb() }
        val ground = Rgba.fromArgb(spec.background ?: spec.surface ?: 0)
        // -1 is opaque white (0xFFFFFFFF). With no background or surface, the ground is ARGB 0.
        return if (ground.luminance > 0.5) 0xFF000000.toInt() else -1
    }

    /** One CSS colour value → ARGB: parsed directly, else the first colour found inside it. */
    private fun color(value: String?): Int? {
        if (value == null) return null
        val v = CssValues
        return v.parseColor(value)?.toArgb()
            ?: v.findColors(value).firstOrNull()?.toArgb()
    }

    /** `<width> <color>` → the first length and the colour; null without a length. */
    private fun line(value: String?): Pair<Float, Int?>? {
        if (value == null) return null
        val thickness = lengths(value).firstOrNull() ?: return null
        return thickness to color(value)
    }

    /** A scalar length → dp: `blur(N)` → its radius, else a plain length. Negative or absent →
     *  null. */
    private fun size(value: String?): Float? {
        val dp = value?.let { CssValues.blurDp(it) ?: CssValues.lengthDp(it) }
        // Zero is kept; only negative sizes are dropped.
        return dp?.takeIf { it >= 0f }
    }

    /** One CSS gradient/solid value → a [ThemeFill]; null when absent or unreadable. */
    private fun fill(value: String?): ThemeFill? = value?.let { CssValues.parseFill(it) }

    /**
     * Reads the `<prefix>Color`, `Fill`, `Border`, `Glow`, `Blur`, `Text` and `Height` keys off
     * [map] into a [ThemeBar], or null when the bar is empty.
     */
    private fun bar(map: Map<String, String>, prefix: String): ThemeBar? {
        val border = line(map[prefix + "Border"])
        val glow = line(map[prefix + "Glow"])
        val bar = ThemeBar(
            color(map[prefix + "Color"]),
            fill(map[prefix + "Fill"])?.takeIf { it.layers.isNotEmpty() },
            border?.second,
            border?.first,
            glow?.second,
            glow?.first,
            size(map[prefix + "Blur"]),
            color(map[prefix + "Text"]),
            map[prefix + "Height"]?.let { number(it) }?.takeIf { it > 0f }?.coerceIn(0.25f, 2.0f),
        )
        return bar.takeIf { !it.isEmpty }
    }
}
