package app.jalmetra.theme

import java.util.Locale
import kotlin.math.abs

object ThemeTranslator {

    private val GRID_MODULES: List<String>

    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    private enum class TileSlot { BASE, AFTER, FOCUSED }

    /**
     * This matches one level of nested parentheses inside :not(...), such as :not(:nth-child(2)).
     */
    private val NOT_RE = Regex(":not\\((?:[^()]|\\([^()]*\\))*\\)")
    private val FOCUS_MARK_RE: Regex
    private val HOVER_STATE_RE: Regex
    private val SELECTED_RE: Regex
    private val REPEAT_RE: Regex

    private fun extrasDecl(
        info: SubjectInfo,
        selector: String,
        prop: String,
        value: String,
        important: Boolean,
        rule: Rule,
        cands: Cands,
        decls: List<Pair<String, String>>,
        map: SteamClassMap,
        conditional: Boolean,
        stateRule: Boolean,
        sheet: SourceSheet,
        extras: Extras,
    ) {
        val names = info.names.map { shelfName(it.first) }.toSet()
        val selNames = selectorNames(selector, map).map { shelfName(it) }
        val trimmed = value.trim()
        val lower = trimmed.lowercase(Locale.ROOT)
        // Every candidate here scores 3.0, and !important raises it to 3.5 so it can outrank a
        // plain declaration of the same key.
        val score = (if (important) 0.5 else 0.0) + 3.0

        fun add(key: String, candidate: String) {
            cands.add(key, candidate, score, rule.id, selector, prop, important)
        }

        val hides = when (prop) {
            "visibility" -> lower == "hidden" || lower == "collapse"
            "display" -> lower == "none"
            "opacity" -> fraction(lower)?.let { it <= 0.0 } ?: false
            else -> false
        }
        val gridModule = selNames.any { name -> GRID_MODULES.any { name.startsWith(it) } }
        val isBackground = prop == "background" || prop == "background-image"
        val isTile = info.layout?.role == LayoutRole.TILE

        // Conditional rules and pseudo-elements never feed frame, filter, reflection, grid or hero
        // values.
        if (!conditional && !info.pseudoEl) {
            if (!gridModule) {
                frameDecl(names, selector, prop, trimmed, important, rule, sheet, extras, map)
            }
            if (isTile && !stateRule && prop == "filter") {
                for ((fn, args) in CssValues.functions(trimmed)) {
                    // A function whose first argument is not numeric is skipped, and the rest are
                    // still read.
                    val amount = args.firstOrNull()?.let { fraction(it) } ?: continue
                    when (fn) {
                        "brightness" -> if (abs(amount - 1) > 0.01) {
                            add("cardRestBrightness", fmt(amount.coerceIn(0.0, 2.0)))
                        }
                        "grayscale" -> if (amount > 0.01) {
                            // grayscale(0.3) is stored as a saturation of 0.7.
                            add("cardRestSaturation", fmt((1 - amount).coerceIn(0.0, 1.0)))
                        }
                        "saturate" -> if (abs(amount - 1) > 0.01) {
                            add("cardRestSaturation", fmt(amount.coerceIn(0.0, 2.0)))
                        }
                    }
                }
            }
            if (isTile && prop == "-webkit-box-reflect" && lower.startsWith("below")) {
                val rest = lower.removePrefix("below").trim()
                val gap = Regex("\\s+").split(rest).firstOrNull()?.let { CssValues.lengthPx(it) } ?: 0.0
                extras.boxGap = gap
                extras.boxMask = CssValues.parseGradient(trimmed)
                extras.note("reflection", rule.id)
            }
            if ("appgrid_YourCollection" in names && prop == "grid-template-columns") {
                val match = REPEAT_RE.find(lower)
                if (match != null) {
                    match.groupValues[1].toIntOrNull()?.takeIf { it in 1..12 }?.let {
                        add("gridColumns", it.toString())
                    }
                    val track = CssValues.lengthPx(match.groupValues[2].trim())
                    val rowHeight = extrasDeclLast(decls, "grid-auto-rows")?.let { CssValues.lengthPx(it) }
                    if (track != null && rowHeight != null && track > 0.0 && rowHeight > 0.0) {
                        // For example, a 150px track with 225px rows gives an aspect of about
                        // 0.667. This is still computed when the column count falls outside 1..12.
                        add("gridTileAspect", fmt(track / rowHeight))
                    }
                }
            }
            if (prop == "zoom" && ("appgrid_GridWithControls" in names || "appgrid_YourCollection" in names)) {
                // A zoom within 5% of 1 is treated as no change.
                fraction(lower)?.takeIf { it > 0.0 && abs(it - 1) >= 0.05 }?.let {
                    add("cardScale", fmt(it.coerceIn(0.5, 1.5)))
                }
            }
            if (info.layout?.role == LayoutRole.HOME_HERO && names.isNotEmpty()) {
                if (isBackground) {
                    val url = lastUrl(trimmed)?.let { sheet.resolveUrl(it) }
                    if (url != null) {
                        add("heroImage", url)
                        val repeat = extrasDeclLast(decls, "background-repeat")
                            ?: if (prop == "background") lower else null
                        // The no-repeat check is needed because "no-repeat" also contains
                        // "repeat".
                        if (repeat != null && repeat.contains("repeat") && !repeat.contains("no-repeat")) {
                            add("heroImageTile", "1")
                        }
                        val width = extrasDeclLast(decls, "background-size")
                            ?.let { Regex("\\s+").split(it).firstOrNull() }
                            ?.takeIf { it.endsWith("%") }
                        width?.let { fraction(it) }?.takeIf { it > 0.0 }?.let {
                            add("heroImageScale", fmt(it))
                        }
                    }
                }
                if (prop == "opacity" && "gamepadhomerecentgames_RecentGamesBackgroundContainer" in names) {
                    fraction(lower)?.let { extras.heroContainerOpacity = it to rule.id }
                }
            }
            if (info.layout?.role == LayoutRole.HOME_HERO && prop == "height") {
                // The pixel height is divided by a fixed 533.33 and kept only when strictly
                // between 0 and 1, so 266.67px gives 0.5 while 600px gives nothing.
                CssValues.lengthPx(trimmed)?.let { it / 533.3333333333334 }
                    ?.takeIf { it > 0.0 && it < 1.0 }
                    ?.let { add("heroHeightFraction", fmt(it)) }
            }
        }
        if (!conditional && hides && "gamepadtabbedpage_TabCount" in names) {
            add("hideTabCounts", "1")
        }
        // Focus marks inside :not(...) are stripped first, so a negated focus class never counts
        // as a focused-tile rule.
        if (isRowItem(selector) && prop == "transform" &&
            FOCUS_MARK_RE.containsMatchIn(NOT_RE.replace(selector, "")) &&
            tileSlot(selector, map) == TileSlot.FOCUSED
        ) {
            focusedScale(trimmed)?.let { add("cardFocusedScale", it) }
        }
        if (!info.anyFocus && "DownloadArrow" in selNames) {
            if (!info.pseudoEl && prop == "filter") {
                for ((fn, args) in CssValues.functions(trimmed)) {
                    val amount = args.firstOrNull()?.let { fraction(it) } ?: continue
                    when (fn) {
                        "grayscale" -> add("uninstalledSaturation", fmt((1 - amount).coerceIn(0.0, 1.0)))
                        "saturate" -> add("uninstalledSaturation", fmt(amount.coerceIn(0.0, 1.0)))
                    }
                }
            }
            if (!info.pseudoEl && prop == "opacity") {
                fraction(lower)?.let { add("uninstalledOpacity", fmt(it.coerceIn(0.0, 1.0))) }
            }
        }
    }

    private fun classesOf(map: SteamClassMap, compound: String): List<String> {
        val (base, gated) = compoundClasses(compound)
        return (base + gated).map { shelfName(map.readable(it).first) }
    }

    private fun focusedBeyondSelected(selector: String, map: SteamClassMap): Boolean {
        val bare = NOT_RE.replace(selector, "")
        // State pseudo-classes are searched only outside :not(...).
        if (SteamClassRoles.STATE_PSEUDO.any { bare.contains(it) }) return true
        for (compound in splitCompounds(selector)) {
            val (base, gated) = compoundClasses(compound)
            for (cls in (base + gated).map { map.readable(it).first }) {
                val role = SteamClassRoles.roleOf(cls)?.role
                // A focus class that also matches SELECTED_RE counts only as selection, not as
                // focus beyond it.
                if (((role == SteamRole.FOCUS || role == SteamRole.FOCUS_WITHIN) && !SELECTED_RE.containsMatchIn(cls)) ||
                    HOVER_STATE_RE.containsMatchIn(cls)
                ) {
                    return true
                }
            }
        }
        return false
    }

    // Percent insets are taken as they are; pixel insets are scaled against the frame image.
    private fun insetsOf(frame: FrameSel, box: FrameSel): List<Float>? {
        // The lambda is inlined into map, so a missing left, top, width or height returns null
        // from insetsOf itself and not just from the lambda.
        val raw = listOf("left", "top", "width", "height").map { box.get(it) ?: return null }
        if (raw.all { it.endsWith("%") }) {
            return raw.map { fraction(it)?.toFloat() ?: return null }
        }
        val px = raw.map { CssValues.lengthPx(it) ?: return null }
        val sizeWidth = frame.get("background-size")
            ?.let { Regex("\\s+").split(it).firstOrNull() }
            ?.let { CssValues.lengthPx(it) }
            ?.takeIf { it > 0.0 }
            ?: return null
        val (imageWidth, imageHeight) = imageSize(frame.get("image") ?: return null) ?: return null
        val height = imageHeight.toDouble() * sizeWidth / imageWidth.toDouble()
        // With a 400x300 image and a 200px background-size width, height is 150 and slack is 49.5.
        // A posY of 0.5 then moves the top inset up by 24.75px before dividing.
        val slack = 199.5 - height
        val posY = frame.get("background-position-y")?.let { fraction(it) } ?: 0.0
        return listOf(
            px[0] / sizeWidth,
            (px[1] - slack * posY) / height,
            px[2] / sizeWidth,
            px[3] / height,
        ).map { it.toFloat().coerceIn(-1f, 2f) }
    }
}
