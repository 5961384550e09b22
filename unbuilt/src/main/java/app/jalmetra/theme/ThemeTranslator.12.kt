package app.jalmetra.theme

import java.util.EnumMap

class ThemeTranslator {

    // Looks up a key and yields the first element of its triple, or null when the key is absent.
    private fun firstOf(map: Map<String, Triple<String, *, *>>, key: String): String? = map[key]?.first

    // Builds a tile frame from "<name>", "<name>Mask" and "<name>Inset*" entries; null when "<name>" is missing.
    private fun frame(map: HashMap<String, String>, s: String): ThemeTileFrame? =
        map[s]?.let { image ->
            fun f(suffix: String): Float? = map[s + suffix]?.toFloatOrNull()
            ThemeTileFrame(
                image,
                map[s + "Mask"],
                f("InsetLeft") ?: 0f,
                f("InsetTop") ?: 0f,
                f("InsetWidth") ?: 1f,
                f("InsetHeight") ?: 1f,
            )
        }

    // Maps a colour slot name to a spec that only sets that slot.
    private fun colorSpec(key: String, color: Int): ThemeSpec = when (key) {
        "surfaceVariant" -> ThemeSpec(surfaceVariant = color)
        "surface" -> ThemeSpec(surface = color)
        "button" -> ThemeSpec(button = color)
        "background" -> ThemeSpec(background = color)
        "outline" -> ThemeSpec(outline = color)
        "textMuted" -> ThemeSpec(textMuted = color)
        "onMenu" -> ThemeSpec(onMenu = color)
        "toggle" -> ThemeSpec(toggle = color)
        "primary" -> ThemeSpec(primary = color)
        "bar" -> ThemeSpec(bar = color)
        "card" -> ThemeSpec(card = color)
        "menu" -> ThemeSpec(menu = color)
        "text" -> ThemeSpec(text = color)
        "focus" -> ThemeSpec(focus = color)
        "onButton" -> ThemeSpec(onButton = color)
        "onPrimary" -> ThemeSpec(onPrimary = color)
        else -> ThemeSpec.EMPTY
    }

    // =========================================================================================================================================
    private class Cand(
        val value: String,
        var weight: Double,
        val rid: Int,
        val selector: String,
        val property: String,
        val important: Boolean,
        var tier: Int,
    )

    private class Cands {
        private val byKey = HashMap<String, ArrayList<Cand>>()

        fun add(
            key: String,
            value: String,
            weight: Double,
            rid: Int,
            selector: String,
            property: String,
            important: Boolean,
            tier: Int = 0,
        ) {
            val list = byKey.getOrPut(key) { ArrayList() }
            // The same rule giving the same value again is merged, keeping the higher weight and
            // tier, so it is never counted twice.
            val dup = list.firstOrNull { it.rid == rid && it.value == value }
            if (dup != null) {
                if (weight > dup.weight) dup.weight = weight
                if (tier > dup.tier) dup.tier = tier
                return
            }
            // A later rule with the same selector and property replaces earlier rules' differing
            // values, unless the earlier one is !important and this one is not.
            list.removeAll {
                it.selector == selector &&
                    it.property == property &&
                    it.rid != rid &&
                    it.value != value &&
                    (!it.important || important)
            }
            list.add(Cand(value, weight, rid, selector, property, important, tier))
        }

        fun pick(key: String): Picked? {
            val list = byKey[key] ?: return null
            if (list.isEmpty()) return null
            // Only candidates in the highest tier compete, and lower tiers are ignored even with
            // larger weights.
            val topTier = list.maxOf { it.tier }
            val tiered = list.filter { it.tier == topTier }
            val score = LinkedHashMap<String, Double>()
            // Weights are summed per value. The i * 1e-6 term breaks ties toward later entries:
            // A(1.0) at index 0 and B(1.0) at index 1 score 1.0 and 1.000001, so B wins.
            tiered.forEachIndexed { i, it -> score[it.value] = (score[it.value] ?: 0.0) + it.weight + i * 1e-6 }
            val top = score.maxBy { it.value }
            // Records every rule that backed the winning value within the top tier.
            val rids = tiered.filter { it.value == top.key }.map { it.rid }.toSet()
            return Picked(top.key, top.value, rids)
        }
    }

    private class Picked(val value: String, val score: Double, val rids: Set<Int>)
    // =========================================================================================================================================

    private class FrameSel(val wide: Boolean, val image: Boolean, val nth: Pair<Int, Int>?) {
        private val decls = HashMap<String, Pair<String, Boolean>>()
        val rids = HashSet<Int>()

        fun put(prop: String, value: String, important: Boolean) {
            val cur = decls[prop]
            // An !important value is replaced only by another !important one. Among equals, the
            // last put wins.
            if (cur == null || important || !cur.second) decls[prop] = value to important
        }

        fun get(prop: String): String? = decls[prop]?.first
    }

    private enum class TileSlot { BASE, AFTER, FOCUSED }

    // =========================================================================================================================================
    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    // =========================================================================================================================================

    private interface Bg {
        object None : Bg

        data class Color(val color: Rgba) : Bg

        data class Image(val url: String?) : Bg

        data class Gradient(val colors: List<Rgba>, val baseLayer: Boolean) : Bg

        object Unknown : Bg
    }

    private class Extras {
        val frames = LinkedHashMap<String, ThemeTileFrame>()
        var boxGap: Double? = null
        var boxMask: ThemeGradient? = null
        val home = EnumMap<HomeRowGeometry.Part, LinkedHashMap<String, HomeRowGeometry.Decl>>(HomeRowGeometry.Part::class.java)
        val homeRids = HashSet<Int>()
        var heroContainerOpacity: Pair<Any?, Any?>? = null
        val rids = HashMap<String, HashSet<Int>>()
        val emitted = HashSet<String>()

        fun homeDecl(part: HomeRowGeometry.Part, prop: String, value: String, important: Boolean, rid: Int) {
            // Padding and margin shorthands keep only their vertical sides. "4px 8px 12px" gives
            // top 4px and bottom 12px, while "4px 8px" gives 4px for both.
            val decls = if (prop == "padding" || prop == "margin") {
                val vals = CssValues.splitTop(value.trim(), ' ').map { it.trim() }.filter { it.isNotEmpty() }
                // An empty shorthand records nothing, not even the rule id.
                val first = vals.getOrNull(0) ?: return
                val second = if (vals.size >= 3) vals[2] else first
                listOf("$prop-top" to first, "$prop-bottom" to second)
            } else listOf(prop to value)

            val m = home.getOrPut(part) { LinkedHashMap() }
            for ((k, v) in decls) {
                val cur = m[k]

                // The same !important precedence as FrameSel.put applies here, per expanded
                // property.
                if (cur == null || important || !cur.important) m[k] = HomeRowGeometry.Decl(v, important)
            }
            homeRids.add(rid)
        }

        fun note(key: String, rid: Int) {
            rids.getOrPut(key) { HashSet() }.add(rid)
        }
    }

    private class BadgeState { val rids = HashSet<Int>(); var hard = false; var soft = false; var focusShow = false }

    private class SubjectInfo(
        val names: List<String>,
        val base: RoleMatch?,
        val focus: Boolean,
        val pseudoEl: Boolean,
        val weakFocus: Boolean,
        val onState: Boolean,
        val inMenu: Boolean,
        val layout: LayoutMatch?,
        val anyFocus: Boolean,
        val disabled: Boolean,
    )
}
