package app.jalmetra.theme

import java.util.Locale
import kotlin.math.abs

/**
 * Translates theme CSS into the theme model: colors, gradients, transforms
 * and tile frame rects are read from the CSS values.
 */
object ThemeTranslator {

    /**
     * Matches a whole :not(...) group, allowing one level of nested parentheses inside it.
     */
    private val NOT_RE = Regex(":not\\((?:[^()]|\\([^()]*\\))*\\)")
    private val HOME_SHELF_SCOPE: Regex
    private val FOCUS_MARK_RE: Regex

    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    private enum class TileSlot { BASE, AFTER, FOCUSED }

    // Builds the tile frame for [sel]; frame selectors with a matching nth come before the generic ones.
    private fun frameOf(list: List<FrameSel>, extras: Extras, sel: FrameSel): ThemeTileFrame {
        val group = list.filter { it.wide == sel.wide && (it.nth == null || it.nth == sel.nth) }
            .sortedBy { if (it.nth == null) 1 else 0 }
        val mask = group.map { it.get("mask") }.firstOrNull { it != null && it != "none" } ?: sel.get("mask")?.takeIf { it != "none" }
        // Only a rule that sets all four of left, top, width and height supplies insets. Otherwise
        // the frame is the full 0, 0, 1, 1.
        val box = group.firstOrNull { r -> listOf("left", "top", "width", "height").all { r.get(it) != null } }
        val insets = box?.let { insetsOf(sel, it) }
        extras.emitted.addAll(sel.rids)
        group.forEach { extras.emitted.addAll(it.rids) }
        return ThemeTileFrame(
            image = sel.get("image")!!,
            mask = mask,
            left = insets?.get(0) ?: 0f,
            top = insets?.get(1) ?: 0f,
            width = insets?.get(2) ?: 1f,
            height = insets?.get(3) ?: 1f,
        )
    }

    // "none" → false, invert(x) → x >= 0.5, anything else → null.
    private fun glyphInvert(s: String): Boolean? {
        val t = s.trim().lowercase()
        if (t == "none") return false
        CssValues.functions(s).firstOrNull { it.first == "invert" }?.second?.firstOrNull()
            ?.let { fraction(it)?.let { v -> return v >= 0.5 } }
        return null
    }

    /**
     * Reads a vertical reflection gradient → (alpha at the start, offset where
     * the alpha fades out), or null when the gradient is anything else.
     */
    private fun reflectionFade(g: ThemeGradient): Pair<Double, Double>? {
        if (g.radial != null) return null
        if ((g.angleDeg == 0f || g.angleDeg == 180f) && g.colors.isNotEmpty()) {
            val n = g.colors.size
            // Stops are spaced evenly when their count differs from the colors, so 3 colors give
            // 0, 0.5 and 1.
            val stops = if (g.stops.size == n) g.stops.map { it.toDouble() }
                        else List(n) { i -> if (n == 1) 0.0 else i.toDouble() / (n - 1) }
            val alpha = g.colors.indices
                .map { i -> (if (g.angleDeg == 0f) stops[i] else 1.0 - stops[i]) to ((g.colors[i].toInt() ushr 24) / 255.0) }
                .sortedBy { it.first }
            // The fade offset is the first stop past the start with alpha at or below 0.01. If no
            // stop qualifies, the fade runs to 1.0.
            val band = alpha.firstOrNull { it.second <= 0.01 && it.first > 0.0 }?.first ?: 1.0
            return alpha.first().second to band
        }
        return null
    }

    // ===== tile-style declarations (card*, basicgamecarousel*) =====

    private fun tiltDecl(m: LayoutMatch, classPart: String, value: String, strict: Boolean, r: Rule, c: Cands, sc: SteamClassMap) {
        val slot = tileSlot(classPart, sc) ?: return
        // A strict selector adds 0.5 so it beats a non-strict one of the same priority.
        val prio = m.priority + if (strict) 0.5 else 0.0
        val fns = CssValues.functions(value)
        if (slot == TileSlot.FOCUSED) {
            // A focus mark that only appears inside :not(...) must not count, so those groups are
            // removed before the check.
            val sometimes = NOT_RE.replace(classPart, "")
            if (!FOCUS_MARK_RE.containsMatchIn(sometimes)) return
            // A focused transform without skew/rotate keeps the tile flat.
            if (fns.none { it.first.startsWith("skew") || it.first.startsWith("rotate") }) {
                addTiltDecl(c, prio, r, classPart, strict, "cardFocusedFlat", "1")
            }
            if (m.readable == "appportrait_LibraryItemBox") {
                // Wide focus grow only when the focused tile is the landscape one.
                val last = splitCompounds(sometimes).lastOrNull()
                val key = if (last != null && compoundClasses(last).first.any { sc.readable(it).first == "appportrait_Landscape" }) "cardFocusPopWide" else "cardFocusPop"
                // Focus grow, clamped to [0.5, 2.0].
                addTiltDecl(c, prio, r, classPart, strict, key, "%.4f".format(Locale.ROOT, focusPop(value).coerceIn(0.5, 2.0)))
            } else {
                focusedScale(value)?.let { addTiltDecl(c, prio, r, classPart, strict, "cardFocusedScale", it) }
            }
            return
        }
        val after = slot == TileSlot.AFTER
        val carousel = m.readable.startsWith("basicgamecarousel_") || HOME_SHELF_SCOPE.containsMatchIn(classPart)
        val tilt = fns.firstOrNull { it.first in setOf("rotate", "rotatez", "skew", "skewx") }?.second?.let(::angleArg)
        // Tilts of 0.001° or less are ignored. Others are clamped to ±15°.
        if (tilt != null && abs(tilt) > 0.001) {
            addTiltDecl(c, prio, r, classPart, strict, if (after) "cardTiltAfter" else "cardTilt", fmt(tilt.coerceIn(-15.0, 15.0)))
            if (carousel) addTiltDecl(c, prio, r, classPart, strict, "libraryLayout", "row")
        }
        // A rotateY turn only applies with a positive perspective length.
        val turnPerspective = fns.firstOrNull { it.first == "perspective" }?.second?.firstOrNull()?.let { CssValues.lengthDp(it) }
        val turn = fns.firstOrNull { it.first == "rotatey" }?.second?.let(::angleArg)
        if (turn != null && abs(turn) > 0.001 && turnPerspective != null && turnPerspective > 0f) {
            addTiltDecl(c, prio, r, classPart, strict, if (after) "cardTurnAfter" else "cardTurn", fmt(turn.coerceIn(-80.0, 80.0)))
            addTiltDecl(c, prio, r, classPart, strict, "cardTurnPerspective", fmt(turnPerspective.toDouble()))
            if (carousel) addTiltDecl(c, prio, r, classPart, strict, "libraryLayout", "row")
        }
    }
}
