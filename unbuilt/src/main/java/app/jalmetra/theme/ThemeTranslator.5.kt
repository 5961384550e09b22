package app.jalmetra.theme

object ThemeTranslator {
    private val CLASS_RE = Regex("\\.(-?[_a-zA-Z][_a-zA-Z0-9-]*)")
    private val ATTR_CLASS_RE = Regex("\\[\\s*class\\s*([*^$|~]?=)\\s*[\"']?([^\"'\\]]+)[\"']?\\s*]")
    private val NOT_RE = Regex(":not\\((?:[^()]|\\([^()]*\\))*\\)")
    private val BRACKET_RE = Regex("\\[[^\\]]*]")
    private val MENU_MODULES: List<String>

    /** Split a selector into compounds at top-level combinators (' ', '>', '+',
     *  '~'), ignoring ones nested in parens/brackets. */
    fun splitCompounds(sel: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (c in sel.trim()) {
            when {
                // Inside a quoted string every character is kept as is, so spaces, combinators and
                // brackets in an attribute value neither split the compound nor change the depth.
                quote != null -> { cur.append(c); if (c == quote) quote = null }
                c == '"' || c == '\'' -> { quote = c; cur.append(c) }
                c == '(' || c == '[' -> { depth++; cur.append(c) }
                c == ')' || c == ']' -> { depth--; cur.append(c) }
                // Combinator and whitespace characters are dropped, and runs of them yield no
                // empty compound, so "a  > .b" gives ["a", ".b"].
                depth == 0 && (c == ' ' || c == '>' || c == '+' || c == '~' || c == '\t' || c == '\n') -> {
                    if (cur.isNotEmpty()) { out.add(cur.toString()); cur.clear() }
                }
                else -> cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** Class tokens referenced in a compound, ignoring any inside :not(...).
     *  The first list holds `.class` tokens outside bracketed attribute
     *  selectors, the second the values of `[class...=...]` selectors. */
    fun compoundClasses(compound: String): Pair<List<String>, List<String>> {
        val withoutNot = NOT_RE.replace(compound, "")
        // Bracketed attribute selectors are removed before the class scan so that a dot inside a
        // value, as in [href$=".png"], is not read as a class.
        val neg = BRACKET_RE.replace(withoutNot, "")
        val cls = CLASS_RE.findAll(neg).map { it.groupValues[1] }.toList()
        // Only the value is kept and the operator is ignored, so [class^="foo"] reports "foo" as
        // if it were a full class name.
        val attr = ATTR_CLASS_RE.findAll(withoutNot).map { it.groupValues[2] }.toList()
        return cls to attr
    }

    /** True if any class named in the sheets' selectors is an opaque hash with
     *  no known translation. */
    fun namesUnknownClasses(sheets: List<CssSheet>, cm: SteamClassMap): Boolean {
        for (sheet in sheets) for (rule in sheet.rules) for (sel in rule.selectors) {
            val (pos, attr) = compoundClasses(sel)
            // This stops at the first opaque unmapped class; sheets with no selectors give false.
            if ((pos + attr).any { cm.readable(it).second == SteamClassMap.How.OPAQUE_UNMAPPED }) return true
        }
        return false
    }

    private val BARE_ELEMENT_RE: Regex
    private val HOVER_STATE_RE: Regex
    private val DISABLED_RE: Regex

    private fun subjectInfo(sel: String, cm: SteamClassMap): SubjectInfo? {
        val compounds = splitCompounds(sel)
        // An empty or whitespace-only selector has no subject compound and yields null.
        val compound = compounds.lastOrNull() ?: return null
        val (pos, attr) = compoundClasses(compound)
        val mapped = (pos + attr).map { cm.readable(it) }
        // Focus roles are kept apart from the roles used for the visual pick.
        val roles = mapped.mapNotNull { SteamClassRoles.roleOf(it.first) }
        val visual = roles.filter { it.role != SteamRole.FOCUS && it.role != SteamRole.FOCUS_WITHIN }
        val focus = roles.filter { it.role == SteamRole.FOCUS } // fallback when nothing else matched

        // An ancestor compound with a state pseudo-class or a focus role makes
        // the rule stateful; any compound with a state pseudo-class, a hover-like
        // class or a focus role marks the selector as pseudo-driven.
        var stateful = false
        var hasPseudo = false
        var menuContext = false
        for ((index, comp) in compounds.withIndex()) {
            val (c, a) = compoundClasses(comp)
            val names = (c + a).map { cm.readable(it).first }
            val withoutNot = NOT_RE.replace(comp, "")
            val compState = SteamClassRoles.STATE_PSEUDO.any { it in withoutNot }
            val roles = names.mapNotNull { SteamClassRoles.roleOf(it)?.role }
            if (compState || names.any { HOVER_STATE_RE.containsMatchIn(it) } ||
                roles.any { it == SteamRole.FOCUS || it == SteamRole.FOCUS_WITHIN }) hasPseudo = true
            if (roles.any { it == SteamRole.MENU || it == SteamRole.MENU_ITEM } ||
                names.any { n -> MENU_MODULES.any { n.startsWith(it) } }) menuContext = true
            // Only ancestor compounds count here; the subject compound's own state pseudo-class is
            // checked just below.
            if (index < compounds.size - 1 && (compState || roles.any { it == SteamRole.FOCUS })) stateful = true
        }
        val last = NOT_RE.replace(compound, "")
        if (SteamClassRoles.STATE_PSEUDO.any { it in last }) stateful = true

        // A focus role decides the primary role only when no visual role exists.
        val primary = visual.maxByOrNull { it.priority } ?: focus.maxByOrNull { it.priority }
        // Any `.class` in the selector whose readable name ends in `_On`.
        val onClassTrigger = compounds.any { comp ->
            compoundClasses(comp).first.any { cm.readable(it).first.endsWith("_On") }
        }
        val pseudoElement = listOf("::before", "::after", ":before", ":after").any { it in compound }
        // This holds when the subject carries only a focus role and at least one mapped class has
        // no role at all.
        val childSel = visual.isEmpty() && focus.isNotEmpty() && mapped.size > roles.size
        val layoutRole = mapped.mapNotNull { SteamClassRoles.layoutRoleOf(it.first) }.maxByOrNull { it.priority }
        // A bare element or `*` without classes takes its layout role from the
        // compound right before it.
        val bare = compound.replace("::before", "").replace("::after", "")
        val star = bare == "*"
        val layoutViaAncestor =
            if (layoutRole == null && mapped.isEmpty() && compounds.size > 1 &&
                (star || BARE_ELEMENT_RE.matches(bare))
            ) {
                val (ap, aa) = compoundClasses(compounds[compounds.size - 2])
                val ancestorRoles = (ap + aa).mapNotNull { SteamClassRoles.layoutRoleOf(cm.readable(it).first) }
                // `*` only takes the home hero; a bare element takes any of these boxes.
                val want =
                    if (star) setOf(LayoutRole.HOME_HERO)
                    else setOf(LayoutRole.TILE, LayoutRole.ICON, LayoutRole.HERO, LayoutRole.HOME_HERO)
                // This is null when the ancestor has no layout role in the wanted set.
                ancestorRoles.filter { it.role in want }.maxByOrNull { it.priority }
            } else {
                layoutRole
            }
        // The carousel capsule's background glow is not treated as the tile.
        val layoutAdj =
            if (layoutViaAncestor?.role == LayoutRole.TILE &&
                mapped.any { it.first == "basicgamecarousel_CarouselCapsuleBackgroundGlow" }
            ) null else layoutViaAncestor
        // A tile under an ancestor with a `header_` or `GameIcon` class is an icon.
        val layoutFinal = if (layoutAdj?.role == LayoutRole.TILE) {
            // Only ancestors are checked, never the subject compound itself.
            val underHeader = compounds.dropLast(1).any { ancestor ->
                val (ap, aa) = compoundClasses(ancestor)
                (ap + aa).map { cm.readable(it).first }
                    .any { it.startsWith("header_") || it.contains("GameIcon") }
            }
            if (underHeader) {
                LayoutMatch(
                    role = LayoutRole.ICON,
                    priority = layoutAdj.priority,
                    readable = layoutAdj.readable,
                )
            } else {
                layoutAdj
            }
        } else {
            layoutAdj
        }
        // A :disabled-like pseudo-class anywhere outside :not(...).
        val hasDisabled = DISABLED_RE.containsMatchIn(NOT_RE.replace(sel, ""))
        return SubjectInfo(
            mapped, primary, focus.isNotEmpty() || stateful, pseudoElement, childSel,
            onClassTrigger, menuContext, layoutFinal, hasPseudo, hasDisabled,
        )
    }

    /**
     * Split a CSS background/background-color value into the primitive it
     * paints and its leading color. For gradients the last top-level layer,
     * when it parses as a color, comes first in the color list.
     */
    private fun bgParts(v: String): Pair<Bg, Rgba?> {
        val s = v.trim()
        val low = s.lowercase()
        if (low in setOf("none", "unset", "initial", "inherit", "transparent", "revert", "0")) {
            // "initial", "inherit", "revert" and "0" paint nothing but report no leading color,
            // unlike "transparent", "none" and "unset".
            val leading = if (low in setOf("transparent", "none", "unset")) Rgba(0.0, 0.0, 0.0, 0.0) else null
            return Bg.None to leading
        }
        // A url is checked before a gradient, so a layered url-plus-gradient value counts as an
        // image.
        if ("url(" in low) return Bg.Image(lastUrl(s)) to null
        if ("gradient(" in low) {
            val layers = CssValues.splitTop(s, ',')
            val bottom = layers.lastOrNull()?.let { CssValues.parseColor(it.trim()) }
            // The parsed bottom layer goes first so that it becomes the leading color, and the
            // Gradient flag records that it was found.
            val stops = listOfNotNull(bottom) + CssValues.findColors(s)
            return Bg.Gradient(stops, bottom != null) to stops.firstOrNull()
        }
        val cols = CssValues.findColors(s)
        // In a plain value the last color found wins.
        return if (cols.isNotEmpty()) Bg.Color(cols.last()) to cols.last()
        else Bg.Unknown to null
    }

    /**
     * The last matching declaration wins, as in the cascade within one block; this is null when
     * the property is absent.
     */
    private fun lastExtrasDeclValue(decls: List<Pair<String, String?>>, prop: String): String? =
        decls.lastOrNull { it.first == prop }?.second?.trim()?.lowercase()

    private fun lastUrl(v: String): String? =
        CssValues.splitTop(v, ',').mapNotNull { CssValues.firstUrl(it) }.lastOrNull()

    /**
     * Checks run in order, so a name containing both "Toggle" and "Slider" maps to "toggle".
     */
    private fun accentKind(roleName: String): String = when {
        "Toggle" in roleName -> "toggle"
        "Slider" in roleName || "Tick" in roleName -> "slider"
        "Progress" in roleName || "Percent" in roleName -> "progress"
        "ActiveDot" in roleName -> "dot"
        else -> "accent"
    }

    /**
     * Locale.ROOT always gives a '.' decimal separator, so 0.5 becomes "0.50" in any device
     * locale.
     */
    private fun fmt(v: Double): String =
        String.format(java.util.Locale.ROOT, "%.2f", v)
}
