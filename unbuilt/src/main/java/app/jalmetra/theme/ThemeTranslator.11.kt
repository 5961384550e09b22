package app.jalmetra.theme

object ThemeTranslator {

    private val NESTED_FIELD_KEYS: Map<String, String>

    /**
     * Kinds collected as numbers into frameValues and applied only after every variable is read.
     */
    private val FRAME_PART_KEYS: Set<String>

    /** Accepted range (min, max) of the plain numeric --gn-* values. */
    private val GN_NUMBER_RANGES: Map<String, Pair<Float, Float>>

    /**
     * sheet indexes the sheets list passed to gnSpec. id is the number reported back as a used
     * rule.
     */
    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    /**
     * Translates the --gn-* declarations into a theme spec. Returns the spec together with the ids of
     * the rules that contributed to it.
     */
    private fun gnSpec(
        declarations: Map<String, Triple<String, *, Rule>>,
        sheets: List<SourceSheet>,
    ): Pair<ThemeSpec, Set<Int>> {
        // var() references resolve against the raw, unresolved declaration values.
        val resolver: (String) -> String? = { name -> declarations[name]?.first }
        val usedRules = HashSet<Int>()
        var language = ThemeSpec.EMPTY
        val frameValues = HashMap<String, String>()
        val frameRules: MutableMap<String, Int> = HashMap()

        // Builds a tile frame from the collected image and mask urls.
        fun frame(key: String): ThemeTileFrame? {
            // A mask without an image gives no frame, and that mask rule is then not credited.
            val image = frameValues[key] ?: return null
            return ThemeTileFrame(image = image, mask = frameValues[key + "Mask"])
        }

        // Branches match in order. Kinds in NESTED_FIELD_KEYS or FRAME_PART_KEYS take those paths
        // ahead of any later named branch, and unmatched kinds are parsed as colors.
        for ((variable, kind) in GN_VARIABLES) {
            val (raw, _, rule) = declarations[variable] ?: continue
            val resolved = CssValues.resolveVars(raw, resolver).trim()
            // Quote-stripped, lowercased form, used only for keyword matches such as "none" or
            // layout names.
            val keyword = resolved.trim('"', '\'').trim().lowercase()
            // Urls and fonts resolve relative to the sheet that declared the rule.
            val resolveUrl = sheets[rule.sheet].resolveUrl

            val spec: ThemeSpec? = when (kind) {
                "cornerRadius" -> CssValues.lengthDp(resolved)?.let { ThemeSpec(cornerRadius = it) }
                "blur" -> (CssValues.blurDp(resolved) ?: CssValues.lengthDp(resolved))
                    ?.let { ThemeSpec(blurRadius = it) }
                "panelOpacity" -> number(resolved)?.let { ThemeSpec(panelOpacity = it.coerceIn(0f, 1f)) }
                "font" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    sheets[rule.sheet].resolveFont(source)?.let { ThemeSpec(fontSource = it) }
                }
                "backgroundImage" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let { ThemeSpec(backgroundSource = it) }
                }
                "backgroundGradient" -> CssValues.parseGradient(resolved)?.let { ThemeSpec(backgroundGradient = it) }
                "accentGradient" -> CssValues.parseGradient(resolved)?.let { ThemeSpec(accentGradient = it) }
                "focusGlow" -> (CssValues.blurDp(resolved) ?: CssValues.lengthDp(resolved))
                    ?.takeIf { it >= 0f }
                    ?.let { ThemeSpec(focusGlow = it) }
                "cardScale" -> number(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(cardScale = it.coerceIn(0.5f, 1.5f))) }
                "libraryLayout" -> keyword.takeIf { it in setOf("grid", "list", "carousel", "row") }
                    ?.let { layoutSpec(ThemeLayout(libraryLayout = it)) }
                "titleAlign" -> when (keyword) {
                    "center", "centre" -> "center"
                    "left", "start" -> "start"
                    else -> null
                }?.let { layoutSpec(ThemeLayout(titleAlign = it)) }
                "titleStroke", "subtitleStroke" -> {
                    val numbers = lengths(resolved)
                    val number = numbers.firstOrNull()
                    val color = CssValues.findColors(resolved).firstOrNull()?.toArgb()
                    val alpha = numbers.getOrNull(1)
                    val isTitle = kind == "titleStroke"
                    when {
                        keyword == "none" -> layoutSpec(
                            if (isTitle) ThemeLayout(titleStrokeWidth = 0f)
                            else ThemeLayout(subtitleStrokeWidth = 0f),
                        )
                        // The first length is the stroke width and the second number is the alpha.
                        // "none" forces a width of 0, and a negative width yields nothing.
                        number != null && number >= 0f -> layoutSpec(
                            if (isTitle) {
                                ThemeLayout(
                                    titleStrokeWidth = number,
                                    titleStrokeColor = color,
                                    titleStrokeAlpha = alpha,
                                )
                            } else {
                                ThemeLayout(
                                    subtitleStrokeWidth = number,
                                    subtitleStrokeColor = color,
                                    subtitleStrokeAlpha = alpha,
                                )
                            },
                        )
                        else -> null
                    }
                }
                "iconCornerRadius" -> size(resolved)?.let { layoutSpec(ThemeLayout(iconCornerRadius = it)) }
                in NESTED_FIELD_KEYS -> toSpec(mapOf(kind to resolved), null, null, null).takeUnless { it.isEmpty() }
                "hideBadges" -> flag(resolved)?.let { layoutSpec(ThemeLayout(hideBadges = it)) }
                "hideFooterHints" -> flag(resolved)?.let { layoutSpec(ThemeLayout(hideFooterHints = it)) }
                "shelfWideFirst" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfWideFirst = it)) }
                "footerGlyphInvert" -> flag(resolved)?.let { layoutSpec(ThemeLayout(footerGlyphInvert = it)) }
                "shelfRowAnchor", "shelfRowOffset", "shelfTitleOffset" ->
                    toSpec(mapOf(kind to resolved), null, null, null).takeUnless { it.isEmpty() }
                "tileFrame", "tileFrameMask", "tileFrameWide", "tileFrameWideMask" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let {
                        frameValues[kind] = it
                        frameRules[kind] = rule.id
                    }
                    // Returns null so the rule is not credited yet. It is credited only after the
                    // loop, if its url made it into a built frame.
                    null
                }
                in FRAME_PART_KEYS -> {
                    // Reflection sub-keys other than the plain, Focused and Fade ones (such as
                    // Blur and Gap) are read as sizes. Those three and every other frame part are
                    // read as plain numbers.
                    val number = if (kind.startsWith("coverReflection") && kind != "coverReflection" &&
                        kind != "coverReflectionFocused" && kind != "coverReflectionFade"
                    ) size(resolved) else number(resolved)
                    number?.takeIf { it.isFinite() }?.let {
                        frameValues[kind] = it.toString()
                        frameRules[kind] = rule.id
                    }
                    // Deferred like the frame urls. The number is kept as a string in frameValues
                    // and parsed back with toFloatOrNull below.
                    null
                }
                "heroImage" -> {
                    val source = CssValues.firstUrl(resolved) ?: resolved.trim('"', '\'')
                    resolveUrl(source)?.let { layoutSpec(ThemeLayout(heroImage = it)) }
                }
                "gridColumns" -> resolved.toIntOrNull()?.takeIf { it in 1..12 }
                    ?.let { layoutSpec(ThemeLayout(gridColumns = it)) }
                "hideTabCounts", "heroImageTile" -> flag(resolved)
                    ?.let { toSpec(mapOf(kind to if (it) "1" else "0"), null, null, null) }
                in GN_NUMBER_RANGES -> {
                    val (min, max) = GN_NUMBER_RANGES.getValue(kind)
                    // Values below the minimum are dropped, values above it are clamped. With a
                    // range of (0, 10), 12 becomes 10 and -1 is ignored.
                    number(resolved)?.takeIf { it.isFinite() && it >= min }
                        ?.let { toSpec(mapOf(kind to it.coerceAtMost(max).toString()), null, null, null) }
                }
                "shelfHideTitle" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfHideTitle = it)) }
                "shelfHideSubtitle" -> flag(resolved)?.let { layoutSpec(ThemeLayout(shelfHideSubtitle = it)) }
                "heroScale" -> number(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(heroScale = it.coerceIn(0.5f, 2f))) }
                "cardTilt" -> degrees(resolved)?.let { layoutSpec(ThemeLayout(cardTilt = it.coerceIn(-15f, 15f))) }
                "cardTiltAfter" -> degrees(resolved)
                    ?.let { layoutSpec(ThemeLayout(cardTiltAfter = it.coerceIn(-15f, 15f))) }
                "cardTurn" -> degrees(resolved)?.let { layoutSpec(ThemeLayout(cardTurn = it.coerceIn(-80f, 80f))) }
                "cardTurnAfter" -> degrees(resolved)
                    ?.let { layoutSpec(ThemeLayout(cardTurnAfter = it.coerceIn(-80f, 80f))) }
                "cardTurnPerspective" -> CssValues.lengthDp(resolved)?.takeIf { it > 0f }
                    ?.let { layoutSpec(ThemeLayout(cardTurnPerspective = it)) }
                "cardFocusedFlat" -> flag(resolved)?.let { layoutSpec(ThemeLayout(cardFocusedFlat = it)) }
                "cardCornerRadius" -> CssValues.lengthDp(resolved)?.takeIf { it >= 0f }
                    ?.let { layoutSpec(ThemeLayout(cardCornerRadius = it)) }
                else -> color(resolved)?.let { colorSpec(kind, it) }
            }

            // A rule counts as used only when its value parsed into a spec. Unparseable values
            // leave the theme unchanged.
            if (spec != null) {
                language = language.overlay(spec)
                usedRules.add(rule.id)
            }
        }

        // A reflection exists only when the base opacity was given. Missing parts default to blur
        // 0, fade 1 and gap 0, and the focused opacity stays null.
        val reflection = frameValues["coverReflection"]?.toFloatOrNull()?.let { opacity ->
            ThemeReflection(
                opacity.coerceIn(0f, 1f),
                frameValues["coverReflectionFocused"]?.toFloatOrNull()?.coerceIn(0f, 1f),
                frameValues["coverReflectionBlur"]?.toFloatOrNull()?.coerceAtLeast(0f) ?: 0f,
                frameValues["coverReflectionFade"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 1f,
                frameValues["coverReflectionGap"]?.toFloatOrNull() ?: 0f,
            )
        }
        val tileFrames = frame("tileFrame")?.let { listOf(it) }
        val tileFrameWide = frame("tileFrameWide")
        val layout = ThemeLayout(tileFrames = tileFrames, tileFrameWide = tileFrameWide, reflection = reflection)
        // With no frame and no reflection, none of the collected frame rules are credited.
        if (!layout.isEmpty()) {
            language = language.overlay(layoutSpec(layout))
            // Credit only the rules whose values ended up in the frame or reflection.
            for ((key, ruleId) in frameRules) {
                val applied = when {
                    // The wide check must come first: "tileFrameWide" keys also start with
                    // "tileFrame", so swapping these branches would credit wide-frame rules
                    // whenever the normal frame exists.
                    key.startsWith("tileFrameWide") -> layout.tileFrameWide != null
                    key.startsWith("tileFrame") -> layout.tileFrames != null
                    else -> reflection != null
                }
                if (applied) {
                    usedRules.add(ruleId)
                }
            }
        }
        return language to usedRules
    }
}
