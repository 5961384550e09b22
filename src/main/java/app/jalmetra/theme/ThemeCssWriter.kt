package app.jalmetra.theme

import java.math.BigDecimal
import java.util.Locale

/**
 * Serialize a [ThemeSpec] to a CSS-variable `:root` block of `--gn-*` names, mapping each theme token
 * to its CSS value (colours as hex, dp to `px`, the 0..1 fractions to plain numbers). Only tokens the
 * theme actually sets are emitted, so an empty spec yields an empty `:root` block.
 *
 * Referenced image/font paths are resolved through the caller's `urlOf` and written as `url("…")`.
 */
internal object ThemeCssWriter {
    /**
     * [urlOf] maps a theme-relative asset path to the WebView-servable URL, or null when the asset
     * couldn't be resolved.
     */
    fun write(spec: ThemeSpec, urlOf: (String) -> String?): String {
        // Insertion-ordered, so vars are emitted in the order written below. Writing a key again
        // would replace its value but keep its first position.
        val v = LinkedHashMap<String, String>()
        // Value written for a boolean flag that is switched off.
        val off = "0"

        // --- Palette ---------------------------------------------------------------------------
        writeColor(v, "--gn-background", spec.background)
        writeColor(v, "--gn-surface", spec.surface)
        writeColor(v, "--gn-surface-variant", spec.surfaceVariant)
        writeColor(v, "--gn-primary", spec.primary)
        writeColor(v, "--gn-on-primary", spec.onPrimary)
        writeColor(v, "--gn-text", spec.text)
        writeColor(v, "--gn-text-muted", spec.textMuted)
        writeColor(v, "--gn-outline", spec.outline)
        writeColor(v, "--gn-focus", spec.focus)
        writeColor(v, "--gn-bar", spec.bar)

        // --- Layout / art ----------------------------------------------------------------------
        writeLength(v, "--gn-corner-radius", spec.cornerRadiusDp)
        writeUrl(urlOf, v, "--gn-font", spec.fontFile)
        writeUrl(urlOf, v, "--gn-background-image", spec.backgroundImage)

        // The right-hand side is evaluated before the assignment. An unrenderable gradient
        // therefore leaves no entry at all, rather than an empty one.
        spec.backgroundGradient?.let { v["--gn-background-gradient"] = gradient(it) ?: return@let }
        num(spec.panelOpacity)?.let { v["--gn-panel-opacity"] = it }

        // --- Flat token groups: each spec field already IS a CSS var 1:1 ----------------------
        writeLength(v, "--gn-blur", spec.blurDp)
        writeColor(v, "--gn-card", spec.card)
        writeColor(v, "--gn-button", spec.button)
        writeColor(v, "--gn-on-button", spec.onButton)
        writeColor(v, "--gn-toggle", spec.toggle)
        writeColor(v, "--gn-menu", spec.menu)
        writeColor(v, "--gn-on-menu", spec.onMenu)
        spec.accentGradient?.let { v["--gn-accent-gradient"] = gradient(it) ?: return@let }
        writeLength(v, "--gn-focus-glow", spec.focusGlowDp)

        // --- Sub-structs: flatten each scalar to its CSS var ----------------------------------
        spec.layout?.let { l ->
            // Shelf: card size, layout, title alignment/stroke, badge and footer-hint visibility, hero scale.
            num(l.cardScale)?.let { v["--gn-card-scale"] = it }
            l.libraryLayout?.let { v["--gn-library-layout"] = it }
            l.titleAlign?.let { v["--gn-title-align"] = it }
            stroke(l.titleStrokeDp, l.titleStrokeColor, l.titleStrokeBlurDp)
                ?.let { v["--gn-title-stroke"] = it }
            // Boolean tokens are written as "1" or "0". A null flag leaves the var unset, so CSS
            // can tell "unset" apart from "false".
            l.hideBadges?.let { v["--gn-hide-badges"] = if (it) "1" else "0" }
            l.hideFooterHints?.let { v["--gn-hide-footer-hints"] = if (it) "1" else "0" }
            num(l.heroScale)?.let { v["--gn-hero-scale"] = it }
            // Tile tilt, corner rounding, subtitle stroke.
            writeLength(v, "--gn-card-tilt", l.cardTiltDeg, unit = "deg")
            writeLength(v, "--gn-card-corner-radius", l.cardCornerRadiusDp)
            writeLength(v, "--gn-icon-corner-radius", l.iconCornerRadiusDp)
            stroke(l.subtitleStrokeDp, l.subtitleStrokeColor, l.subtitleStrokeBlurDp)
                ?.let { v["--gn-subtitle-stroke"] = it }
            l.shelfWideFirst?.let { v["--gn-shelf-wide-first"] = if (it) "1" else "0" }
            l.footerGlyphInvert?.let { v["--gn-footer-glyph-invert"] = if (it) "1" else "0" }
            // Shelf placement.
            num(l.shelfRowAnchor)?.let { v["--gn-shelf-row-anchor"] = it }
            writeLength(v, "--gn-shelf-row-offset", l.shelfRowOffsetPx)
            writeLength(v, "--gn-shelf-title-offset", l.shelfTitleOffsetPx)
            l.shelfHideTitle?.let { v["--gn-shelf-hide-title"] = if (it) "1" else "0" }
            l.shelfHideSubtitle?.let { v["--gn-shelf-hide-subtitle"] = if (it) "1" else "0" }
            writeLength(v, "--gn-card-tilt-after", l.cardTiltAfterDeg, unit = "deg")
            // Card turn + rest/focus state.
            writeLength(v, "--gn-card-turn", l.cardTurnDeg, unit = "deg")
            writeLength(v, "--gn-card-turn-after", l.cardTurnAfterDeg, unit = "deg")
            writeLength(v, "--gn-card-turn-perspective", l.cardTurnPerspectiveDp)
            l.cardFocusedFlat?.let { v["--gn-card-focused-flat"] = if (it) "1" else "0" }
            num(l.cardRestBrightness)?.let { v["--gn-card-rest-brightness"] = it }
            num(l.cardRestSaturation)?.let { v["--gn-card-rest-saturation"] = it }
            num(l.cardFocusedScale)?.let { v["--gn-card-focused-scale"] = it }
            num(l.cardFocusPop)?.let { v["--gn-card-focus-pop"] = it }
            num(l.cardFocusPopWide)?.let { v["--gn-card-focus-pop-wide"] = it }
            // Frame around each card's art (first tile frame + wide). Absent (null) ⇒ no frame vars.
            writeFrame(v, urlOf, "--gn-tile-frame", l.tileFrames?.firstOrNull())
            writeFrame(v, urlOf, "--gn-tile-frame-wide", l.tileFrameWide)
            l.coverReflection?.let { r ->
                num(r.opacity)?.let { v["--gn-cover-reflection"] = it }
                num(r.focusedOpacity)?.let { v["--gn-cover-reflection-focused"] = it }
                writeLength(v, "--gn-cover-reflection-blur", r.blurDp)
                num(r.fadeStop)?.let { v["--gn-cover-reflection-fade"] = it }
                writeLength(v, "--gn-cover-reflection-gap", r.gapDp)
            }
            // Library grid: column count and tile aspect.
            l.gridColumns?.let { v["--gn-grid-columns"] = it.toInt().toString() }
            num(l.gridTileAspect)?.let { v["--gn-grid-tile-aspect"] = it }
            num(l.uninstalledSaturation)?.let { v["--gn-uninstalled-saturation"] = it }
            num(l.uninstalledOpacity)?.let { v["--gn-uninstalled-opacity"] = it }
            l.hideTabCounts?.let { v["--gn-hide-tab-counts"] = if (it) "1" else "0" }
            // Theme hero image.
            writeUrl(urlOf, v, "--gn-hero-image", l.heroImage)
            l.heroImageTile?.let { v["--gn-hero-image-tile"] = if (it) "1" else "0" }
            num(l.heroImageScale)?.let { v["--gn-hero-image-scale"] = it }
            num(l.heroHeightFraction)?.let { v["--gn-hero-height"] = it }
        }

        // --- Bars: colour, fill, border, glow, blur, text colour and height per bar; nothing when
        // the spec leaves the bar null ----
        for ((prefix, bar) in listOf("--gn-header" to spec.header, "--gn-footer" to spec.footer)) {
            // A null bar emits nothing. The bar colour goes under the bare prefix, such as
            // --gn-header.
            if (bar == null) continue
            writeColor(v, prefix, bar.color)
            writeFill(v, "$prefix-fill", bar.fill)
            writeLine(v, "$prefix-border", bar.borderDp, bar.borderColor)
            writeLine(v, "$prefix-glow", bar.glowDp, bar.glowColor)
            writeLength(v, "$prefix-blur", bar.blurDp)
            writeColor(v, "$prefix-text", bar.textColor)
            num(bar.heightScale)?.let { v["$prefix-height"] = it }
        }
        spec.textRoles?.let { t ->
            writeColor(v, "--gn-heading", t.heading)
            writeColor(v, "--gn-subtitle", t.subtitle)
            writeLine(v, "--gn-text-glow", t.glowDp, t.glowColor)
        }
        spec.controls?.let { c ->
            writeFill(v, "--gn-toggle-on", c.toggleOn)
            writeColor(v, "--gn-toggle-off", c.toggleOff)
            writeColor(v, "--gn-thumb-on", c.thumbOn)
            writeColor(v, "--gn-thumb-off", c.thumbOff)
            writeColor(v, "--gn-slider-track", c.sliderTrack)
            writeColor(v, "--gn-slider-thumb", c.sliderThumb)
            writeFill(v, "--gn-button-fill", c.buttonFill)
            writeFill(v, "--gn-button-focus", c.buttonFocusFill)
            writeColor(v, "--gn-on-button-focus", c.onButtonFocus)
            writeLine(v, "--gn-button-underline", c.buttonUnderlineDp, c.buttonUnderlineColor)
            writeColor(v, "--gn-tab", c.tabFill)
            writeColor(v, "--gn-on-tab", c.onTab)
        }
        spec.focusStyle?.let { f ->
            writeLength(v, "--gn-focus-ring", f.ringDp)
            writeColor(v, "--gn-focus-ring-color", f.ringColor)
            writeFill(v, "--gn-focus-fill", f.fill)
            writeColor(v, "--gn-on-focus-fill", f.onFill)
            f.underline?.let { v["--gn-focus-underline"] = gradient(it) ?: return@let }
            writeLength(v, "--gn-focus-underline-height", f.underlineDp)
            f.blink?.let { v["--gn-focus-blink"] = if (it) "1" else off }
        }
        spec.menuStyle?.let { m ->
            writeLength(v, "--gn-menu-radius", m.cornerRadiusDp)
            writeFill(v, "--gn-menu-fill", m.fill)
            num(m.opacity)?.let { v["--gn-menu-opacity"] = it }
            writeLength(v, "--gn-menu-blur", m.blurDp)
            writeLine(v, "--gn-menu-border", m.borderDp, m.borderColor)
            writeLength(v, "--gn-menu-glow", m.glowDp)
            writeColor(v, "--gn-menu-focus", m.focusFill)
            writeColor(v, "--gn-on-menu-focus", m.onFocus)
        }
        writeFill(v, "--gn-panel-fill", spec.panelFill)

        spec.typography?.let { ty ->
            num(ty.scale)?.let { v["--gn-text-size"] = it }
            num(ty.titleScale)?.let { v["--gn-title-size"] = it }
            num(ty.footerScale)?.let { v["--gn-footer-text-size"] = it }
            // Weights are written as whole numbers, with any fraction dropped.
            ty.headingWeight?.let { v["--gn-heading-weight"] = it.toInt().toString() }
            ty.selectedWeight?.let { v["--gn-selected-weight"] = it.toInt().toString() }
            writeLength(v, "--gn-letter-spacing", ty.letterSpacingEm, unit = "em")
            writeCase(v, "--gn-heading-case", ty.headingUppercase)
            writeCase(v, "--gn-tab-case", ty.tabUppercase)
            writeCase(v, "--gn-footer-case", ty.footerUppercase)
            writeCase(v, "--gn-text-case", ty.allUppercase)
        }

        spec.hero?.let { h ->
            num(h.opacity)?.let { v["--gn-hero-opacity"] = it }
            writeLength(v, "--gn-hero-blur", h.blurDp)
            num(h.saturation)?.let { v["--gn-hero-saturation"] = it }
            num(h.overlay)?.let { v["--gn-hero-overlay"] = it }
            num(h.fadeBottom)?.let { v["--gn-hero-fade"] = it }
        }

        spec.motion?.let { mo ->
            writeLength(v, "--gn-fill-slide", mo.fillSlideSec, unit = "s")
            writeLength(v, "--gn-panel-slide", mo.panelSlideSec, unit = "s")
            writeLength(v, "--gn-focus-underline-slide", mo.underlineSlideSec, unit = "s")
        }

        // With an empty map the output is still a valid block, ":root {" followed by "}".
        return buildString {
            appendLine(":root {")
            for ((name, value) in v) appendLine("  $name: $value;")
            appendLine("}")
        }
    }

    /** A colour var as hex; nothing when null. */
    private fun writeColor(v: MutableMap<String, String>, key: String, color: Int?) {
        val hex = color?.let { Rgba.fromArgb(it).toHex() } ?: return
        v[key] = hex
    }

    /** A length var as `<n>px` (or `<n><unit>`); nothing when null or non-finite. */
    private fun writeLength(v: MutableMap<String, String>, key: String, value: Float?, unit: String = "px") {
        // Returning before the assignment means a null or non-finite value leaves no key. For
        // example, 4f with unit "deg" gives "4deg".
        v[key] = num(value)?.let { "${it}${unit}" } ?: return
    }

    /** A url() var: resolves [url] to a servable URL and emits `url("…")`, or nothing when absent. */
    private fun writeUrl(
        urlOf: (String) -> String?,
        v: MutableMap<String, String>,
        key: String,
        url: String?,
    ) {
        val resolved = url?.let(urlOf) ?: return
        // Backslashes become forward slashes, and a double quote becomes %22 so it cannot close
        // the quoted url() string early. For example, a"b is written as url("a%22b").
        v[key] = "url(\"" + resolved.replace("\\", "/").replace("\"", "%22") + "\")"
    }

    // A tile frame's image, mask and inset vars, suffixed onto `$key`. No-op when [frame] is null or its
    // image didn't resolve to a servable URL.
    private fun writeFrame(
        v: MutableMap<String, String>,
        urlOf: (String) -> String?,
        key: String,
        frame: ThemeTileFrame?,
    ) {
        frame ?: return
        writeUrl(urlOf, v, key, frame.image)
        // writeUrl adds nothing when urlOf returns null, so a missing key here means the frame
        // image did not resolve. In that case the mask and inset vars are skipped too. This check
        // depends on nothing else having written this key earlier.
        if (!v.containsKey(key)) return
        writeUrl(urlOf, v, "$key-mask", frame.mask)
        num(frame.insetLeft)?.let { v["$key-inset-left"] = it }
        num(frame.insetTop)?.let { v["$key-inset-top"] = it }
        num(frame.insetWidth)?.let { v["$key-inset-width"] = it }
        num(frame.insetHeight)?.let { v["$key-inset-height"] = it }
    }

    /** A plain `<width>px [<hex>]` line var (border/glow); nothing when width is null. */
    private fun writeLine(
        v: MutableMap<String, String>,
        key: String,
        widthDp: Float?,
        color: Int?,
    ) {
        val w = num(widthDp) ?: return
        // Without a colour the value is only the width, such as "2px".
        val col = color?.let { " " + Rgba.fromArgb(it).toHex() }.orEmpty()
        v[key] = "${w}px$col"
    }

    /** A [ThemeFill] var (gradient layers then an optional flat color); nothing when unset. */
    private fun writeFill(v: MutableMap<String, String>, key: String, fill: ThemeFill?) {
        v[key] = fillCss(fill ?: return) ?: return
    }

    /** `uppercase | none` for a case-transform var. */
    private fun writeCase(
        v: MutableMap<String, String>,
        key: String,
        uppercase: Boolean?,
    ) {
        v[key] = (uppercase ?: return).let { if (it) "uppercase" else "none" }
    }

    /** `<width>px [<hex>] [<blur>px]` stroke shorthand; null when the width is absent. */
    private fun stroke(
        widthDp: Float?,
        color: Int?,
        blurDp: Float?,
    ): String? {
        val w = num(widthDp) ?: return null
        val col = color?.let { " " + Rgba.fromArgb(it).toHex() }.orEmpty()
        // Blur is appended only after a valid width. For example, width 2, a colour and blur 4
        // give "2px <hex> 4px", while a blur with no width gives nothing.
        val blur = num(blurDp)?.let { " $it" + "px" }.orEmpty()
        return "${w}px$col$blur"
    }

    /**
     * A full [ThemeFill] as one comma-separated CSS value — the gradient layers followed by an optional
     * flat color, or null when the fill is empty.
     */
    private fun fillCss(fill: ThemeFill): String? {
        val layers =
            fill.layers.mapNotNull { gradient(it) } +
                listOfNotNull(fill.color?.let { Rgba.fromArgb(it).toHex() })
        // Gradient layers that fail to render are dropped while the others remain, and the flat
        // colour is kept last. If nothing renders, the result is null and no var is written.
        return layers.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /**
     * A [ThemeGradient] as a CSS gradient value. Linear gradients use [ThemeGradient.angleDeg];
     * radial gradients use the prelude built from [ThemeGradient.radial]. Stop percents are only written
     * when there is one stop per color; null when there are no colors or a value is not finite.
     */
    private fun gradient(gradient: ThemeGradient): String? {
        if (gradient.colors.isEmpty()) return null
        // Percents are written only when the stop count equals the colour count. For example, 3
        // colours with 2 stops ignore the stops, and the colours are then spaced evenly.
        val weighted = gradient.stops.size == gradient.colors.size
        if (weighted && gradient.stops.any { it.isNaN() }) return null
        val stops =
            gradient.colors.mapIndexed { i, color ->
                Rgba
                    .fromArgb(color.toInt())
                    .toHex()
                    .let { hex -> if (weighted) "$hex ${percent(gradient.stops[i])}%" else hex }
            }
        // A radial spec takes precedence, and angleDeg is ignored. If the prelude is invalid, the
        // whole gradient is dropped rather than written as linear.
        gradient.radial?.let { radial ->
            val prelude = radialPrelude(radial) ?: return null
            return "radial-gradient($prelude, ${stops.joinToString(", ")})"
        }
        val angle = num(gradient.angleDeg) ?: return null
        return "linear-gradient(${angle}deg, ${stops.joinToString(", ")})"
    }

    /** The `circle|ellipse <size> at <x> <y>` radial-gradient prelude; null on invalid input. */
    private fun radialPrelude(radial: ThemeRadial): String? {
        val parts = mutableListOf(if (radial.circle) "circle" else "ellipse")
        // A radius that is present but non-finite invalidates the whole prelude; it is not just
        // omitted.
        val sizeX = radial.radiusXDp?.let { num(it) ?: return null }
        // A circle takes only the X radius. A Y radius without an X radius is never written,
        // because the size branch keys on sizeX.
        val sizeY = if (radial.circle) null else radial.radiusYDp?.let { num(it) ?: return null }
        when {
            sizeX != null -> {
                parts += "${sizeX}px"
                sizeY?.let { parts += "${it}px" }
            }
            // farthest-corner is the CSS default extent, so it is omitted. The extent is written
            // only when no explicit radius is given.
            radial.extent != "farthest-corner" -> parts += radial.extent
        }
        val x: String
        val y: String
        // Only when both offsets are zero are the centres written as bare percents, as in "at 50%
        // 50%". Otherwise both axes go through edge(), and an axis with zero offset still yields,
        // for example, "left 50%".
        if (radial.offsetXDp == 0f && radial.offsetYDp == 0f) {
            x = position(radial.centerX) ?: return null
            y = position(radial.centerY) ?: return null
            parts += "at ${x}% ${y}%"
        } else {
            x = edge(radial.centerX, radial.offsetXDp, "left", "right") ?: return null
            y = edge(radial.centerY, radial.offsetYDp, "top", "bottom") ?: return null
            parts += "at $x $y"
        }
        return parts.joinToString(" ")
    }

    /** Anchor the nearest edge for exact 0/1 fractions, preserving a declared center offset in px. */
    private fun edge(center: Float, offset: Float, start: String, end: String): String? = when {
        offset == 0f -> position(center)?.let { "$start $it%" }
        center == 0f -> num(offset)?.let { "$start ${it}px" }
        center == 1f -> num(-offset)?.let { "$end ${it}px" }
        else -> position(center)?.let { "$start $it%" }
    }

    /** Smallest percent precision that parses back to the same 0–1 fraction; null when non-finite. */
    private fun position(value: Float): String? {
        if (value.isNaN() || value.isInfinite()) return null
        // Tries 0 to 9 decimal places and keeps the first that parses back to the same Float. For
        // example, 0.5 gives "50", and 0.125 gives "12.5" because "13" fails. Locale.ROOT keeps
        // "." as the separator, so toFloat and CSS both accept the text.
        for (places in 0..9) {
            val percent = String.format(Locale.ROOT, "%.${places}f", value * 100.0)
            if (percent.toFloat() / 100f == value) return BigDecimal(percent).stripTrailingZeros().toPlainString()
        }
        // Reached only when no precision up to 9 places round-trips. It writes the exact expansion
        // of the double, which may be long.
        return BigDecimal(value * 100.0).toPlainString()
    }

    /** A number as trimmed plain text (no scientific notation), or null when absent/non-finite. */
    fun num(value: Float?): String? {
        if (value == null || value.isNaN() || value.isInfinite()) return null
        // Parsing the Float's own toString avoids the exact binary expansion that
        // BigDecimal(Float) would give. For example, 0.1f gives "0.1" rather than 0.1000000014…,
        // 100f gives "100" rather than "1E+2", and 1.0f gives "1".
        return BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
    }

    /** A stop position, clamped to 0..1, as the shortest percent that parses back to the same fraction. */
    private fun percent(value: Float): String {
        // Stops outside 0..1 are clamped first. For example, 1.4 is written as 100%.
        val fraction = value.coerceIn(0f, 1f)
        for (places in 0..9) {
            val authored = String.format(Locale.ROOT, "%.${places}f", fraction * 100.0)
            // The parsed value is clamped the same way as the input. This lets a rounded text that
            // lands just outside 0..1 still match the clamped fraction.
            val loaded = (authored.toFloat() / 100f).coerceIn(0f, 1f)
            if (loaded == fraction) return BigDecimal(authored).stripTrailingZeros().toPlainString()
        }
        return BigDecimal(fraction * 100.0).toPlainString()
    }
}
