package app.jalmetra.theme

import java.io.File
import java.io.FileInputStream
import java.io.IOException

object ThemeTranslator {
	private val NOT_RE = Regex(""":not\((?:[^()]|\([^()]*\))*\)""")
	private val HOVER_STATE_RE: Regex
	private val ANB_RE: Regex
	private val ROW_ITEM_RE: Regex

	private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

	/** Compound has a state pseudo, a `[tabindex` attribute, or a Steam focus/hover state class. */
	private fun isFocusCompound(compound: String, map: SteamClassMap): Boolean {
		if (SteamClassRoles.STATE_PSEUDO.any { compound.contains(it) }) return true
		if (compound.contains("[tabindex")) return true
		val idx = compoundClasses(compound)
		for (cls in (idx.first + idx.second).map { map.readable(it).first }) {
			val role = SteamClassRoles.roleOf(cls)?.role
			if (role == SteamRole.FOCUS || role == SteamRole.FOCUS_WITHIN) return true
			if (HOVER_STATE_RE.containsMatchIn(cls)) return true
		}
		return false
	}

	private val FOOTER_TEXT_RE: Regex
	private val TAB_LABEL_RE: Regex
	private val TEXT_ROLES: Set<SteamRole>

	/** Steam class → (scale key, font size in px the class is authored at). */
	private val STEAM_FONT_PX: Map<String, Pair<String, Double>>
	private val SELECTED_RE: Regex

	private fun typeDecl(
		compound: String, st: SubjectInfo, prop: String, value: String,
		inMedia: Boolean, ord: Rule, cands: Cands, map: SteamClassMap,
	) {
		if (st.pseudoEl || st.disabled) return
		val names = st.names.map { it.first }
		val selected = names.any { SELECTED_RE.containsMatchIn(it) }
		val heading = names.any { SteamClassRoles.HEADING_RE.containsMatchIn(it) }
		// Hover/focus-only type overrides stay exempt.
		if (st.anyFocus && (!selected || focusedBeyondSelected(compound, map))) return
		// Rules inside media get 3.5, so they outrank otherwise equal top-level declarations.
		val prio = 3 + (if (inMedia) 0.5 else 0.0)
		when (prop) {
			"font-weight" -> {
				val w = cssWeight(value) ?: return
				val key = when {
					selected -> "selectedWeight"
					heading -> "headingWeight"
					else -> return
				}
				addTypeDecl(cands, prio, ord, compound, prop, inMedia, key, w.toString())
			}
			"text-transform" -> {
				val v = value.trim().lowercase()
				val xform = when (v) {
					"uppercase" -> "uppercase"
					"capitalize", "lowercase", "none" -> "none"
					else -> return
				}
				when {
					heading -> addTypeDecl(cands, prio, ord, compound, prop, inMedia, "headingCase", xform)
					names.any { TAB_LABEL_RE.matches(it) } ->
						addTypeDecl(cands, prio, ord, compound, prop, inMedia, "tabCase", xform)
					names.any { FOOTER_TEXT_RE.containsMatchIn(it) } ->
						addTypeDecl(cands, prio, ord, compound, prop, inMedia, "footerCase", xform)
				}
			}
			"font-size" -> {
				if (selected) return
				val px = fontPx(value) ?: return
				val (key, authored) = names.firstNotNullOfOrNull { STEAM_FONT_PX[it] } ?: return
				// The ratio is clamped to 0.8..1.3, so 18px on a class authored at 12px gives 1.5,
				// stored as 1.3.
				val mult = fmt((px / authored).coerceIn(0.8f.toDouble(), 1.3f.toDouble()))
				addTypeDecl(cands, prio, ord, compound, prop, inMedia, key, mult)
			}
			"letter-spacing" -> {
				if (selected) return
				val fontPxv = names.firstNotNullOfOrNull { STEAM_FONT_PX[it]?.second }
				// Without a known authored size, only text roles are resized.
				if (fontPxv == null && st.base?.role !in TEXT_ROLES) return
				// When no authored size is known, the em conversion assumes 16px.
				val em = letterSpacingEm(value, fontPxv ?: 16.0) ?: return
				val num = fmt(em)
				addTypeDecl(cands, prio, ord, compound, prop, inMedia, "letterSpacing", num)
			}
		}
	}

	private fun upperKind(st: SubjectInfo, glob: Boolean): String? {
		// Global subjects win before any focus or pseudo-element exclusion. Among the remaining
		// cases, branch order decides which kind a subject with several matching names gets.
		if (glob) return "global"
		if (st.anyFocus || st.pseudoEl) return null
		val names = st.names.map { it.first }
		val role = st.base?.role
		when {
			names.any { SteamClassRoles.HEADING_RE.containsMatchIn(it) } -> return "heading"
			names.any { TAB_LABEL_RE.matches(it) } -> return "tab"
			names.any { FOOTER_TEXT_RE.containsMatchIn(it) } -> return "footer"
			st.inMenu || role == SteamRole.MENU_ITEM -> return "menu"
			role == SteamRole.BUTTON || role == SteamRole.BUTTON_PRIMARY -> return "button"
			names.any { it.startsWith("gamepaddialog_Field") } -> return "row"
			names.any { it.startsWith("mainmenu_") || it.startsWith("gamepadpagedsettings_") } -> return "nav"
			else -> return null
		}
	}

	/** A translucent `linear-gradient(...)` layered over an opaque base color →
	 * the same gradient with every color composited onto the base. */
	private fun overBase(value: String): String? {
		val parts = CssValues.splitTop(value, ',')
		if (parts.size < 2) return null
		// The last top-level layer must be the base color, and it must be opaque. The 0.999
		// threshold tolerates rounding.
		val base = CssValues.parseColor(parts.last().trim())?.takeIf { it.a >= 0.999 } ?: return null
		val g = CssValues.parseGradient(value) ?: return null
		if (g.radial != null ||
			g.colors.isEmpty() ||
			g.colors.none { (it ushr 24) != 255 }
		) {
			return null
		}
		val baseArgb = base.toArgb()
		// Positions are kept only when each color has its own stop; otherwise they are omitted.
		val stops = if (g.stops.size == g.colors.size) g.stops else null
		val items = g.colors.mapIndexed { idx, c ->
			val hex = Rgba.fromArgb(ThemeContrast.over(c, baseArgb)).toHex()
			val pos = stops?.get(idx)?.let { " ${fmt(it * 100.0)}%" } ?: ""
			hex + pos
		}
		return "linear-gradient(${fmt(g.angleDeg)}deg, ${items.joinToString(", ")})"
	}

	/** Width/height from a PNG header (no codec, no deps). null if unreadable. */
	private fun imageSize(path: String): Pair<Double, Double>? = try {
		FileInputStream(File(path)).use { s ->
			val h = ByteArray(24)
			var n = 0
			// `read` may return fewer bytes than requested, so this loops until 24 bytes are read
			// or the stream ends.
			while (n < 24) {
				val r = s.read(h, n, 24 - n)
				if (r < 0) break
				n += r
			}
			// PNG signature start (0x89 'P'); IHDR width and height at 16 and 20 as big-endian ints.
			if (n < 24 || h[0] != 0x89.toByte() || h[1] != 0x50.toByte()) return null
			fun be(i: Int) = ((h[i].toInt() and 0xff) shl 24) or
				((h[i + 1].toInt() and 0xff) shl 16) or
				((h[i + 2].toInt() and 0xff) shl 8) or (h[i + 3].toInt() and 0xff)
			val w = be(16)
			val hgt = be(20)
			// A header int with the high bit set reads as negative and yields null, as does zero.
			if (w <= 0 || hgt <= 0) null else Pair(w.toDouble(), hgt.toDouble())
		}
	} catch (e: IOException) { null }

	private fun lengths(value: String): List<Float> =
		CssValues.withoutColors(value).trim().split(Regex("\\s+"))
			.mapNotNull { CssValues.lengthDp(it) }

	private fun anb(expr: String): Pair<Int, Int>? {
		val s = expr.replace(" ", "").lowercase()
		return when (s) {
			"odd" -> 2 to 1
			"even" -> 2 to 0
			else -> {
				// A bare number such as "5" matches only index 5.
				s.toIntOrNull()?.let { return 0 to it } // plain index: a = 0
				val m = ANB_RE.matchEntire(s) ?: return null
				val a = when (val raw = m.groupValues[1]) {
					"", "+" -> 1
					"-" -> -1
					else -> raw.toIntOrNull() ?: return null
				}
				// A missing offset defaults to 0, so `3n` gives (3, 0).
				val b = (m.groupValues[2].ifEmpty { "0" }).toIntOrNull() ?: return null
				a to b
			}
		}
	}

	private fun anbMatches(ab: Pair<Int, Int>, i: Int): Boolean {
		val (a, b) = ab
		if (a == 0) return i == b
		// Worked example: `2n+1` with i = 5 gives rem 4, which is even with 4 / 2 = 2, so it
		// matches. `-n+3` matches only i = 1..3, because i = 4 gives 1 / -1 = -1.
		val rem = i - b
		return rem % a == 0 && rem / a >= 0 // n = (i - b) / a must be a whole, non-negative number
	}

	/** Selector (ignoring `:not(...)`) ends in a `>` child matching ROW_ITEM_RE
	 * directly under an innerScrollContainer compound. */
	private fun isRowItem(selector: String): Boolean {
		// Negated compounds are removed first, so classes inside `:not(...)` never satisfy the
		// match.
		val clean = selector.replace(NOT_RE, "")
		val parts = selectorParts(clean)
		if (parts.size < 2) return false
		val last = parts.last()
		if (last.first != '>' || !ROW_ITEM_RE.matches(last.second)) return false
		return parts[parts.size - 2].second.contains("innerScrollContainer")
	}

	private fun focusedScale(value: String): String? {
		val s = CssValues.transformScale(value)?.toDouble()
			?.takeIf { it > 0.0 && it != 1.0 } ?: return null
		return fmt(s.coerceIn(0.5, 2.0))
	}

	/** Multiplicative pop of a focus transform: scale() factors, plus
	 * translate3d/translateZ depth below 300px as perspective 300 / (300 - z). */
	private fun focusPop(value: String): Double {
		var product = 1.0
		for ((fn, args) in CssValues.functions(value)) {
			when (fn) {
				"scale" -> { product *= CssValues.transformScale("scale(${args.joinToString(", ")})")?.toDouble() ?: 1.0 }
				"translate3d" -> {
					val z = args.getOrNull(2)?.let { CssValues.lengthPx(it) }?.toDouble() ?: continue
					// Written as a negation so that a NaN depth is skipped as well.
					if (!(z < 300)) continue
					// Perspective 300: z = 100 gives 300 / 200 = 1.5 and z = -300 gives 0.5. A z
					// of 300 or more is skipped because the factor would divide by zero or turn
					// negative.
					product *= 300.0 / (300.0 - z)
				}
				"translatez" -> {
					val z = args.firstOrNull()?.let { CssValues.lengthPx(it) }?.toDouble() ?: continue
					if (!(z < 300)) continue
					product *= 300.0 / (300.0 - z)
				}
			}
		}
		return product
	}

}
