package app.jalmetra.theme

import java.util.Locale

object ThemeTranslator {

    private val NOT_RE = Regex(":not\\((?:[^()]|\\([^()]*\\))*\\)")
    private val COVER_CLASSES: Set<String>
    private val WIDE_COVER_CLASSES: Set<String>
    private val COVER_IMAGE_CLASSES: Set<String>
    private val BARE_IMG_RE: Regex
    private val NTH_RE: Regex
    private val FRAME_PROPS: Set<String>

    /** A parsed CSS rule together with the index of its stylesheet and its own id. */
    private class Rule(val rule: CssRule, val sheet: Int, val id: Int)

    /**
     * Records one declaration of a cover frame (or of the image inside a cover) into [extras]' frames,
     * keyed by the normalised selector. Selectors that style neither a cover nor a cover image are ignored.
     */
    private fun frameDecl(
        classes: Set<String>,
        selector: String,
        property: String,
        value: String,
        important: Boolean,
        rule: Rule,
        sheet: SourceSheet,
        extras: Extras,
        map: SteamClassMap,
    ) {
        // Negated groups are stripped first so classes inside `:not(...)` never mark a cover; the
        // pattern allows one level of nested parentheses.
        val parts = selectorParts(NOT_RE.replace(selector, ""))
        if (parts.isEmpty()) return
        val ancestors = parts.dropLast(1)
        val isCover = classes.any { it in COVER_CLASSES }
        // An image either carries a cover-image class itself, or is a bare `img` whose parent does.
        val isImage = !isCover && (
            classes.any { it in COVER_IMAGE_CLASSES } ||
                (
                    classes.isEmpty() &&
                        BARE_IMG_RE.matches(parts.last().second) &&
                        ancestors.lastOrNull()?.let { parent ->
                            classesOf(map, parent.second).any { it in COVER_IMAGE_CLASSES }
                        } == true
                    )
            )
        if (!isCover && !isImage) return
        val frameClasses = if (isCover) classes else ancestors.flatMap { classesOf(map, it.second) }.toSet()
        if (frameClasses.none { it in COVER_CLASSES }) return

        // The first `:nth-*` selector among the ancestors restricts the frame to matching positions.
        val nth = ancestors.firstNotNullOfOrNull { NTH_RE.find(it.second) }?.let { anb(it.groupValues[1]) }
        // The F|/I| prefix keeps a cover rule and an image rule with the same selector apart, and
        // collapsing whitespace lets differently spaced copies of one selector share an entry.
        val key = (if (isCover) "F|" else "I|") + Regex("\\s+").replace(selector, " ").trim()
        val sel = extras.frames.getOrPut(key) {
            // Only the first declaration for a key creates the entry, so later ones never change
            // these flags.
            FrameSel(frameClasses.any { it in WIDE_COVER_CLASSES }, !isCover, nth)
        }
        when (property) {
            "background", "background-image" -> {
                // Only covers take a background image; on an image the declaration is dropped.
                if (!isCover) return
                sel.put("image", lastUrl(value)?.let { sheet.resolveUrl(it) } ?: "none", important)
            }
            "-webkit-mask-image", "mask-image" -> {
                sel.put("mask", lastUrl(value)?.let { sheet.resolveUrl(it) } ?: "none", important)
            }
            else -> {
                if (property !in FRAME_PROPS) return
                // Root locale keeps lowercasing independent of the device language.
                sel.put(property, value.lowercase(Locale.ROOT), important)
            }
        }
        // The rule id is recorded only when a value was stored.
        sel.rids.add(rule.id)
    }
}
