package app.jalmetra.theme

import java.util.Locale
import kotlin.math.abs

object ThemeTranslator {

    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    /**
     * Matches a `:not(...)` group with at most one nested level of parentheses, so that a class
     * named only inside a negation can be dropped before the selector is tested.
     */
    private val NOT_RE = Regex(""":not\((?:[^()]|\([^()]*\))*\)""")

    /** Overlays the given library layout unless the spec already sets one. */
    fun withLayoutDefault(stack: ThemeSpec, libraryLayout: String?): ThemeSpec {
        if (libraryLayout == null || stack.layout?.libraryLayout != null) return stack
        return stack.overlay(ThemeSpec(layout = ThemeLayout(libraryLayout = libraryLayout)))
    }

    /** Prefers row over grid. Neither row nor grid → null. */
    fun stackDefaultLayout(defaults: List<String>): String? = when {
        "row" in defaults -> "row"
        "grid" in defaults -> "grid"
        else -> null
    }

    private fun lookupGlobal(
        triples: HashMap<String, Triple<String, String, String>>,
        others: HashMap<String, String>,
        name: String,
    ): String? = triples[name]?.first ?: others[name]

    private fun lookupFor(
        triples: HashMap<String, Triple<String, String, String>>,
        others: HashMap<String, String>,
        rule: CssRule,
    ): (String) -> String? {
        val declValues = HashMap<String, String?>()
        for (d in rule.decls) if (d.property.startsWith("--")) declValues[d.property] = d.value
        // A custom property set in the rule itself wins over the global triples, which win over
        // the other globals. A later declaration of the same name overwrites an earlier one.
        return { name ->
            declValues[name]
                ?: triples[name]?.first
                ?: others[name]
        }
    }

    /**
     * Only the last compound, the subject, is used. With no compounds the text is empty.
     */
    private fun translateSelectorText(map: SteamClassMap, sel: String): CharSequence =
        splitCompounds(sel).lastOrNull()?.let { compoundClasses(it).first }
            ?.joinToString(" ") { cls -> map.readable(cls).first } ?: ""

    private fun translateAdd(
        c: Cands, rr: Rule, sub: String, property: String, d: CssDecl,
        key: String, value: String, weight: Double, order: Int = 0,
    ) = c.add(key, value, weight, rr.id, sub, property, d.important, order)

    /** Names of the fields the spec sets, with layout fields as `layout.<name>`. */
    private fun fieldsOf(spec: ThemeSpec): List<String> = buildList {
        // "layout" is left out because it is expanded field by field below.
        addAll(spec.setFields().filter { it != "layout" })
        val layout = spec.layout
        if (layout != null) {
            if (layout.cardScale != null) add("layout.cardScale")
            if (layout.libraryLayout != null) add("layout.libraryLayout")
            if (layout.titleAlign != null) add("layout.titleAlign")
            // Stroke width and stroke colour both report as one "layout.titleStroke" name.
            if (layout.titleStrokeDp != null || layout.titleStrokeColor != null) add("layout.titleStroke")
            if (layout.hideBadges != null) add("layout.hideBadges")
            if (layout.hideFooterHints != null) add("layout.hideFooterHints")
            if (layout.heroScale != null) add("layout.heroScale")
            if (layout.cardTiltDeg != null) add("layout.cardTilt")
            if (layout.cardCornerRadiusDp != null) add("layout.cardCornerRadius")
            if (layout.iconCornerRadiusDp != null) add("layout.iconCornerRadius")
            if (layout.subtitleStrokeDp != null || layout.subtitleStrokeColor != null) add("layout.subtitleStroke")
            if (layout.shelfWideFirst != null) add("layout.shelfWideFirst")
            if (layout.footerGlyphInvert != null) add("layout.footerGlyphInvert")
            if (layout.shelfRowAnchor != null) add("layout.shelfRowAnchor")
            if (layout.shelfRowOffsetPx != null) add("layout.shelfRowOffset")
            if (layout.shelfTitleOffsetPx != null) add("layout.shelfTitleOffset")
            if (layout.shelfHideTitle != null) add("layout.shelfHideTitle")
            if (layout.shelfHideSubtitle != null) add("layout.shelfHideSubtitle")
            if (layout.cardTiltAfterDeg != null) add("layout.cardTiltAfter")
            if (layout.cardTurnDeg != null) add("layout.cardTurn")
            if (layout.cardTurnAfterDeg != null) add("layout.cardTurnAfter")
            if (layout.cardTurnPerspectiveDp != null) add("layout.cardTurnPerspective")
            if (layout.cardFocusedFlat != null) add("layout.cardFocusedFlat")
            // mapOf keeps insertion order, so these names come out in a stable order.
            for ((key, value) in mapOf(
                "cardRestBrightness" to layout.cardRestBrightness,
                "cardRestSaturation" to layout.cardRestSaturation,
                "cardFocusedScale" to layout.cardFocusedScale,
                "gridColumns" to layout.gridColumns,
                "gridTileAspect" to layout.gridTileAspect,
                "uninstalledSaturation" to layout.uninstalledSaturation,
                "uninstalledOpacity" to layout.uninstalledOpacity,
                "hideTabCounts" to layout.hideTabCounts,
                "heroImage" to layout.heroImage,
                "heroImageTile" to layout.heroImageTile,
                "heroImageScale" to layout.heroImageScale,
                "heroHeightFraction" to layout.heroHeightFraction,
                "cardFocusPop" to layout.cardFocusPop,
                "cardFocusPopWide" to layout.cardFocusPopWide,
            )) {
                if (value != null) add("layout.$key")
            }
        }
    }

    private fun translateUnderline(
        amount: Double?, text: String, base: Double,
        c: Cands, rr: Rule, sub: String, property: String, d: CssDecl,
    ): Boolean {
        // Amounts outside (0, 8] add nothing and return false.
        if (amount == null || amount <= 0.0 || amount > 8.0) return false
        // Underline candidates weigh 3 more than the base.
        val w = base + 3
        fun add(key: String, value: String) =
            translateAdd(c, rr, sub, property, d, key, value, w)
        add("focusUnderline", text)
        add("focusUnderlineH", fmt(amount))
        return true
    }

    private fun compareFaceOrder(a: Pair<String, String>, b: Pair<String, String>): Int =
        RemoteFonts.FACE_ORDER.compare(a.second, b.second)

    private fun layoutDeclAdd(c: Cands, d: Double, rr: Rule, sub: String, property: String, important: Boolean, k: String, v: String) = c.add(k, v, d, rr.id, sub, property, important)

    private fun homePlacement(x: Extras, values: MutableMap<String, String>, rids: MutableMap<String, MutableSet<Int>>) {
        if (x.home.isEmpty()) return
        val row = HomeRowGeometry.place(x.home)
        val stock = HomeRowGeometry.STOCK
        // Anchor and offset are written together, and only when either differs from stock by more
        // than 0.0001 or 0.05 px. A row equal to stock leaves both keys unset.
        if (abs(row.anchor - stock.anchor) > 0.0001 || abs(row.offsetPx - stock.offsetPx) > 0.05) {
            // Locale.ROOT keeps the decimal point a '.', whatever the device locale.
            values["shelfRowAnchor"] = String.format(Locale.ROOT, "%.4f", row.anchor)
            values["shelfRowOffset"] = fmt(row.offsetPx)
            // Each key gets its own copy of the rule ids, so changing one set leaves the others
            // alone.
            rids["shelfRowAnchor"] = x.homeRids.toMutableSet()
            rids["shelfRowOffset"] = x.homeRids.toMutableSet()
        }
        // A stock row without a title offset compares as 0.0.
        if (row.titleOffsetPx != null && abs(row.titleOffsetPx - (stock.titleOffsetPx ?: 0.0)) > 0.05) {
            values["shelfTitleOffset"] = fmt(row.titleOffsetPx)
            rids["shelfTitleOffset"] = x.homeRids.toMutableSet()
        }
    }

    private fun shelfDecl(
        info: SubjectInfo, sub: String, property: String, raw: String, important: Boolean,
        rr: Rule, c: Cands, map: SteamClassMap, x: Extras,
    ) {
        // Shelf names of the subject's classes; nothing to do without any.
        val shelves = info.names.map { shelfName(it.first) }.toSet()
        if (shelves.isEmpty()) return
        // Locale.ROOT avoids locale-specific case mapping in keyword checks.
        var sc = raw.trim().lowercase(Locale.ROOT)
        // Shelf keys weigh 3.0, or 3.5 when the declaration is `!important`.
        val d = (if (important) 0.5 else 0.0) + 3.0
        // Hidden means display none, visibility hidden or collapse, or an opacity of zero or less.
        // An opacity that fraction can't read is not hidden.
        val hidden = property == "display" && sc == "none" || property == "visibility" &&
            (sc == "hidden" || sc == "collapse") || property == "opacity" &&
            (fraction(sc)?.let { it <= 0.0 } == true)
        // The first shelf with a home part wins, in the order of info.names.
        val home = shelves.firstNotNullOfOrNull { HomeRowGeometry.partOf(it) }
        // The home row records the declaration only when the selector, with its `:not(...)` groups
        // removed, doesn't match BIG_ART_RE and doesn't select some tiles.
        if (home != null && !BIG_ART_RE.containsMatchIn(NOT_RE.replace(sub, "")) && !selectsSomeTiles(sub)) x.homeDecl(home, property, raw, important, rr.id)
        if (hidden && shelves.any { it in SHELF_TITLE_CLASSES }) shelfDeclAdd(c, d, rr, sub, property, important, "shelfHideTitle", "1")
        // Subtitles count for the basic carousel, or for the portrait carousel when the selector names a home module
        val heroDetail = "basicgamecarousel_SubMessage" in shelves ||
            "appportrait_SubMessage" in shelves &&
            selectorNames(sub, map).any { g -> HOME_MODULES.any { g.startsWith(it) } }
        if (hidden && heroDetail) shelfDeclAdd(c, d, rr, sub, property, important, "shelfHideSubtitle", "1")
        if (shelves.any { it in FEATURED_CLASSES } && property == "width") {
            val px = CssValues.lengthPx(sc)
            // Only a positive width of at most 213.4185 px turns shelfWideFirst off. Unreadable
            // lengths are ignored.
            if (px != null && px > 0.0 && px <= 213.4185) shelfDeclAdd(c, d, rr, sub, property, important, "shelfWideFirst", "0")
        }
    }

    private fun shelfDeclAdd(c: Cands, d: Double, rr: Rule, sub: String, property: String, important: Boolean, k: String, v: String) = c.add(k, v, d, rr.id, sub, property, important)

    private val FEATURED_CLASSES: Set<String>
    private val HOME_MODULES: List<String>
    private val SHELF_TITLE_CLASSES: Set<String>
    /** Selectors matching this keep their declarations out of the home row. */
    private val BIG_ART_RE: Regex

    /** Readable names of every class in the selector's compounds. */
    private fun selectorNames(sel: String, map: SteamClassMap) =
        splitCompounds(sel).flatMap { cpd -> compoundClasses(cpd).let { it.first + it.second } }
            .map { map.readable(it).first }

}
