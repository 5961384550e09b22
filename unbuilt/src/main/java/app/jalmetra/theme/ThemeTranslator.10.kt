package app.jalmetra.theme

/**
 * Each key is read on its own, and a value that does not parse leaves that field null rather than
 * failing the whole spec.
 */
object ThemeTranslator {
    /** Map a parsed style map onto a [ThemeSpec]; each group is kept only when it sets something. */
    private fun toSpec(
        map: Map<String, String>,
        specName: String?,
        firstLayoutFlag: Boolean?,
        secondLayoutFlag: Boolean?,
    ): ThemeSpec {
        // One stroke value feeds two things: lengths() supplies its first and second lengths, and
        // color() reads the colour from the same string.
        val titleStroke = map["titleStroke"]?.let { lengths(it) }
        val subtitleStroke = map["subtitleStroke"]?.let { lengths(it) }
        // The leading fields are passed in order; the later ones go by name so the fields
        // between them keep their defaults.
        val shelf = ThemeLayout(
            map["cardScale"]?.toFloatOrNull(),
            map["libraryLayout"],
            map["titleAlign"],
            titleStroke?.getOrNull(0),
            color(map["titleStroke"]),
            firstLayoutFlag,
            secondLayoutFlag,
            map["heroScale"]?.let { it.toFloatOrNull() },
            map["cardTilt"]?.toFloatOrNull(),
            map["cardCornerRadius"]?.toFloatOrNull(),
            size(map["iconCornerRadius"]),
            titleStroke?.getOrNull(1),
            subtitleStroke?.getOrNull(0),
            color(map["subtitleStroke"]),
            subtitleStroke?.getOrNull(1),
            map["shelfWideFirst"]?.let { flag(it) },
            map["footerGlyphInvert"]?.let { flag(it) },
            map["shelfRowAnchor"]?.toFloatOrNull()?.takeIf { it.isFinite() }?.coerceIn(0f, 1f),
            map["shelfRowOffset"]?.let { steamPx(it) },
            map["shelfTitleOffset"]?.let { steamPx(it) },
            map["shelfHideTitle"]?.let { flag(it) },
            map["shelfHideSubtitle"]?.let { flag(it) },
            map["cardTiltAfter"]?.toFloatOrNull(),
            map["cardTurn"]?.toFloatOrNull(),
            map["cardTurnAfter"]?.toFloatOrNull(),
            map["cardTurnPerspective"]?.toFloatOrNull(),
            map["cardFocusedFlat"]?.let { flag(it) },
            cardRestBrightness = map["cardRestBrightness"]?.toFloatOrNull(),
            cardRestSaturation = map["cardRestSaturation"]?.toFloatOrNull(),
            cardFocusedScale = map["cardFocusedScale"]?.toFloatOrNull(),
            gridColumns = map["gridColumns"]?.toIntOrNull(),
            gridTileAspect = map["gridTileAspect"]?.toFloatOrNull(),
            uninstalledSaturation = map["uninstalledSaturation"]?.toFloatOrNull(),
            uninstalledOpacity = map["uninstalledOpacity"]?.toFloatOrNull(),
            hideTabCounts = map["hideTabCounts"]?.let { flag(it) },
            heroImage = map["heroImage"],
            heroImageTile = map["heroImageTile"]?.let { flag(it) },
            heroImageScale = map["heroImageScale"]?.toFloatOrNull(),
            heroHeightFraction = map["heroHeightFraction"]?.toFloatOrNull(),
            cardFocusPop = map["cardFocusPop"]?.toFloatOrNull(),
            cardFocusPopWide = map["cardFocusPopWide"]?.toFloatOrNull(),
        )
        // The pair's second element is passed before its first, to match the ThemeTextRoles
        // parameter order. menuBorder and buttonUnderline are passed the same way.
        val textGlow = line(map["textGlow"])
        val roles = ThemeTextRoles(
            color(map["heading"]),
            color(map["subtitle"]),
            textGlow?.second,
            textGlow?.first,
        )
        val buttonUnderline = line(map["buttonUnderline"])
        val controls = ThemeControls(
            fill(map["toggleOn"]),
            color(map["toggleOff"]),
            color(map["thumbOn"]),
            color(map["thumbOff"]),
            color(map["sliderTrack"]),
            color(map["sliderThumb"]),
            fill(map["buttonFill"]),
            fill(map["buttonFocusFill"]),
            color(map["onButtonFocus"]),
            buttonUnderline?.second,
            buttonUnderline?.first,
            color(map["tabFill"]),
            color(map["onTab"]),
        )
        // The underline's first gradient layer, or its solid colour as a flat gradient.
        val focusGradient = fill(map["focusUnderline"])?.let { f ->
            f.layers.firstOrNull()
                ?: f.color?.let { ThemeGradient(90f, listOf(it, it)) }
        }
        val focus = ThemeFocus(
            size(map["focusRing"]),
            color(map["focusRingColor"]),
            fill(map["focusFill"]),
            color(map["focusText"]),
            focusGradient,
            size(map["focusUnderlineH"]),
            map["focusBlink"]?.let { flag(it) },
        )
        val menuBorder = line(map["menuBorder"])
        val menu = ThemeMenu(
            size(map["menuRadius"]),
            // An empty fill counts as no fill.
            fill(map["menuFill"])?.takeIf { it.layers.isNotEmpty() },
            map["menuOpacity"]?.let { number(it) }?.coerceIn(0f, 1f),
            size(map["menuBlur"]),
            menuBorder?.second,
            menuBorder?.first,
            size(map["menuGlow"]),
            color(map["menuFocus"]),
            color(map["onMenuFocus"]),
        )
        // Scales accept a number or a percent, and only positive values count. For example, "150%"
        // gives 1.5, which is clamped to 1.3, while "0" drops the key. For letterSpacing, a value
        // number() rejects is passed to letterSpacingEm with 16.0, and either result is clamped to
        // -0.1..0.3.
        val typography = ThemeTypography(
            toSpecScale(map, "fontScale"),
            toSpecScale(map, "titleScale"),
            toSpecScale(map, "footerScale"),
            map["headingWeight"]?.let { cssWeight(it) },
            map["selectedWeight"]?.let { cssWeight(it) },
            map["letterSpacing"]?.let { number(it) ?: letterSpacingEm(it, 16.0)?.toFloat() }?.coerceIn(-0.1f, 0.3f),
            map["headingCase"]?.let { uppercase(it) },
            map["tabCase"]?.let { uppercase(it) },
            map["footerCase"]?.let { uppercase(it) },
            map["textCase"]?.let { uppercase(it) },
        )
        // heroOverlay may go up to 1.5, unlike the other hero values, which are clamped to 0..1.
        val hero = ThemeHero(
            toSpecUnit(map, "heroOpacity"),
            size(map["heroBlur"]),
            toSpecUnit(map, "heroSaturation"),
            map["heroOverlay"]?.let { number(it) }?.coerceIn(0f, 1.5f),
            toSpecUnit(map, "heroFade"),
        )
        val motion = ThemeMotion(
            toSpecSeconds(map, "fillSlide"),
            toSpecSeconds(map, "panelSlide"),
            toSpecSeconds(map, "underlineSlide"),
        )
        // Groups that set nothing are passed as null, so an absent group is distinguishable from a
        // group of defaults. cornerRadius and blur are passed unclamped.
        return ThemeSpec(
            color(map["background"]),
            color(map["surface"]),
            color(map["surfaceVariant"]),
            color(map["primary"]),
            color(map["onPrimary"]),
            color(map["text"]),
            color(map["textMuted"]),
            color(map["outline"]),
            color(map["focus"]),
            color(map["bar"]),
            map["cornerRadius"]?.toFloatOrNull(),
            specName,
            map["backgroundImage"],
            map["backgroundGradient"]?.let { CssValues.parseGradient(it) },
            map["panelOpacity"]?.toFloatOrNull()?.coerceIn(0f, 1f),
            map["blur"]?.toFloatOrNull(),
            color(map["card"]),
            color(map["button"]),
            color(map["onButton"]),
            color(map["toggle"]),
            color(map["menu"]),
            color(map["onMenu"]),
            map["accentGradient"]?.let { CssValues.parseGradient(it) },
            map["focusGlow"]?.toFloatOrNull(),
            shelf.takeIf { !it.isEmpty() },
            bar(map, "header"),
            bar(map, "footer"),
            roles.takeIf { !it.isEmpty() },
            controls.takeIf { !it.isEmpty() },
            focus.takeIf { !it.isEmpty() },
            menu.takeIf { !it.isEmpty() },
            fill(map["panelFill"])?.takeIf { it.layers.isNotEmpty() },
            typography.takeIf { !it.isEmpty() },
            hero.takeIf { !it.isEmpty() },
            motion.takeIf { !it.isEmpty() },
        )
    }

    /** A scale multiplier (a number or a percent); only positive values count, clamped to 0.8–1.3. */
    private fun toSpecScale(map: Map<String, String>, key: String): Float? =
        map[key]?.let { number(it) }?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f)

    /** A 0–1 value (a number or a percent) clamped to the unit interval; unparsable -> null. */
    private fun toSpecUnit(map: Map<String, String>, key: String): Float? =
        map[key]?.let { number(it) }?.coerceIn(0f, 1f)

    /** A transition key -> seconds. */
    private fun toSpecSeconds(map: Map<String, String>, key: String): Float? =
        map[key]?.let { duration(it) }

    /** A text-transform value as an uppercase flag: `uppercase` -> true, `lowercase`/
     *  `capitalize`/`normal`/`none` -> false, anything else -> null. */
    private fun uppercase(v: String): Boolean? = when (v.trim().trim('"', '\'').lowercase()) {
        "uppercase" -> true
        "lowercase", "capitalize", "normal", "none" -> false
        else -> null
    }

    /** An animation **duration** -> seconds: `420ms` / `0.42s` / a bare number of seconds.
     *  Unparsable -> null; zero or negative -> 0. */
    private fun duration(s: String): Float? {
        // The value is lowercased first so that "420MS" and "0.42S" match the suffix checks.
        val str = s.trim().lowercase()
        val sec = when {
            // "ms" must be tested before "s", because "420ms" also ends with "s" and would
            // otherwise fail to parse. Here 420ms becomes 0.42.
            str.endsWith("ms") -> str.removeSuffix("ms").trim().toFloatOrNull()?.let { it / 1000f }
            str.endsWith("s") -> str.removeSuffix("s").trim().toFloatOrNull()
            else -> str.toFloatOrNull()
        } ?: return null
        // Zero or negative values return 0 before the clamp, so they are not raised to 0.5.
        // Positive values are clamped, so 0.2s becomes 0.5 and 90s becomes 60.
        if (sec <= 0f) return 0f
        // Positive durations are kept between 0.5s and 60s.
        return sec.coerceIn(0.5f, 60f)
    }

    /** A shelf offset in pixels: a bare number or a CSS length. Null unless it parses to a
     *  finite value. */
    private fun steamPx(v: String): Float? {
        // A bare number is tried first, so "12" is taken as pixels without going through
        // CssValues.lengthPx.
        val n = v.trim().toFloatOrNull() ?: CssValues.lengthPx(v)?.toFloat() ?: return null
        // toFloatOrNull accepts "Infinity" and "NaN", so the finiteness check is what rejects
        // them.
        return n.takeIf { it.isFinite() }
    }

    /** Parse a dimensionless number or a percent (`82%` -> 0.82, `25%` -> 0.25). Null
     *  otherwise. */
    private fun number(v: String): Float? = when {
        // The percent is divided by 100 before any caller clamps it. So "150%" becomes 1.5, and
        // toSpecUnit then clamps it to 1.
        v.endsWith("%") -> v.dropLast(1).trim().toFloatOrNull()?.div(100f)
        else -> v.toFloatOrNull()
    }

    /** An **on/off** value -> boolean: `1`/`yes`/`true`/`on` or `0`/`no`/`false`/`off`.
     *  Anything else is null. */
    private fun flag(v: String): Boolean? = when (v.trim().trim('"', '\'').lowercase()) {
        "1", "yes", "true", "on" -> true
        "0", "no", "false", "off" -> false
        else -> null
    }

    /** A spec that carries only [layout]. */
    private fun layoutSpec(layout: ThemeLayout): ThemeSpec = ThemeSpec(layout = layout)

    /** The value of an angle or a plain number; other quantities give null. */
    private fun degrees(s: String): Float? =
        CssValues.quantity(s)
            ?.takeIf { it.dim == CssValues.Dim.ANGLE || it.dim == CssValues.Dim.NUMBER }
            ?.let { it.value.toFloat() }
}
