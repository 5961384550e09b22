package app.jalmetra.optimize

/**
 * Reads and edits XML configuration files in place.
 *
 * An element is addressed by its path of tags from the root. An element with a
 * `name`, `id` or `key` attribute (or `Name`, `Id`, `Key`) is addressed as
 * `tag[value]`; repeated siblings without one as `tag`, `tag[1]`, `tag[2]`.
 * An attribute is addressed as `path@attr`. An identified element with a single
 * other attribute, or with a `value` attribute, reads that attribute at its own
 * path. Element text is read at the element's path.
 *
 * Missing attributes and elements are added at the indentation the document
 * already uses. An edit that cannot be written safely — a markup character in
 * the value, an ambiguous position — is skipped.
 */
object XmlFormat : ConfigFormat {
    /** `<tag …>` / `</tag>` / `<tag … />`. `/` inside a quoted value is not matched. */
    private val TAG = unicodeRegex("<(/?)([A-Za-z_][\\w:.\\-]*)((?:\\s+[\\w:.\\-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>")
    private val ATTR = unicodeRegex("([\\w:.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")

    /** Declarations and comments, which are skipped when parsing. */
    private val HIDDEN = Regex("<\\?[^>]*\\?>|<!--[\\s\\S]*?-->")

    /** Attribute names that identify an element, in order of preference. */
    private val KEY_ATTRS = listOf("name", "Name", "id", "Id", "key", "Key")

    /** One path segment: a tag with an optional `[…]` suffix. */
    private val SEGMENT = Regex("^([A-Za-z_][\\w:.\\-]*)(?:\\[(.*)])?$")

    class Attr(private val name: String, val start: Int, val end: Int, val quote: Char, val value: String)

    class Element(
        val id: Int,
        private val path: String,
        val tag: String,
        val parent: Element?,
        val start: Int,    // '<' of the opening tag (leading whitespace excluded)
        val tagEnd: Int,   // one past the tag name
        val attrsEnd: Int, // where a new attribute can be inserted
        val end: Int,      // one past '>' of the opening tag
        val selfClosing: Boolean,
        val attrs: Map<String, Attr>,
        /** The attribute this element is addressed by, if it has one (`<app id="…">` → `id`). */
        val ident: String?,
        /** Attributes other than the identifier. */
        val rest: Map<String, Attr>
    ) {
        val children: ArrayList<Element> = ArrayList()
        // Stays -1 while no closing tag has been matched.
        var closeStart: Int = -1
        var closeEnd: Int = -1
    }

    class Doc(
        val entries: LinkedHashMap<String, MutableList<Loc>>,
        /** Address → elements at that address, in document order. */
        val elements: Map<String, MutableList<Element>>,
        /** Every element, in document order. `id` is the index. */
        val all: List<Element>
    )

    /**
     * Where several elements share an address, the last one's value is reported.
     */
    override fun entries(text: String): Map<String, String> =
        parse(text).entries.mapValues { (_, locs) -> locs.last().value }

    override fun entryKey(text: String, op: FileOp): String = op.key

    override fun read(text: String, op: FileOp): String? =
        parse(text).entries[op.key]?.lastOrNull()?.value

    override fun groupOf(op: FileOp): String = splitAttr(op.key)?.first ?: op.key

    override fun apply(text: String, ops: List<FileOp>): String {
        var cur = text
        val done = BooleanArray(ops.size)
        for ((i, op) in ops.withIndex()) {
            if (done[i]) continue
            done[i] = true

            val attr = splitAttr(op.key)
            // Deletes, element text and attributes on an existing element are applied one at a
            // time. Only attributes of a missing element are batched.
            if (op.isDelete || op.value == null ||
                attr == null || parse(cur).elements.containsKey(attr.first)) {
                // A skipped edit leaves the text unchanged and processing moves on.
                cur = applyOne(cur, op) ?: cur
                continue
            }

            // Ops that set attributes on the same missing element create it together, in one edit.
            val parent = attr.first
            val batch = ArrayList<IndexedValue<FileOp>>()
            for (iv in ops.withIndex()) {
                // The current op is already marked done, so the batch holds only the other ops for
                // the same element.
                if (done[iv.index] || iv.value.isDelete || iv.value.value == null) continue
                val s = splitAttr(iv.value.key) ?: continue
                if (s.first == parent) batch += iv
            }
            for (iv in batch) done[iv.index] = true

            val pairs = buildList {
                add(attr.second to op.value!!)
                for (iv in batch) add(splitAttr(iv.value.key)!!.second to iv.value.value!!)
            }.toMap().toList()
            cur = createElement(cur, parse(cur), parent, pairs) ?: cur
        }
        return cur
    }

    private fun applyOne(text: String, op: FileOp): String? {
        val doc = parse(text)
        // Only the last definition of a key is read, so only that one is edited.
        val locs = doc.entries[op.key]?.takeLast(1)
        if (op.isDelete) {
            val loc = locs?.single() ?: return text
            val (s, e) = if (loc is AttrLoc) {
                // Delete without leaving an orphaned space
                val el = doc.all[loc.element]
                // Deletion starts just after the closing quote of the nearest preceding attribute,
                // or after the tag name. This removes the leading space, so deleting y from `<a
                // x="1" y="2">` leaves `<a x="1">`.
                val start = el.attrs.values.filter { it.end < loc.attr.start }.maxOfOrNull { it.end + 1 }
                    ?: el.tagEnd
                // Attr.end stops before the closing quote; the +1 takes the quote too.
                start to loc.attr.end + 1
            } else {
                loc as TextLoc
                loc.pieces.first().first to loc.pieces.last().last + 1
            }
            return TextLines.splice(text, s, e, "")
        }

        val value = op.value ?: return null
        if (locs == null) {
            // No entry yet → add the attribute to the element, creating the element if needed.
            val attr = splitAttr(op.key) ?: return null
            val (parent, name) = attr
            val els = doc.elements[parent]
            val el = els?.singleOrNull()
            if (el != null) return createAttr(text, el, name, value)
            return createElement(text, doc, parent, listOf(name to value))
        }

        val loc = locs.single()
        return when (loc) {
            is AttrLoc ->
                if (writable(value, loc.attr.quote)) TextLines.splice(text, loc.attr.start, loc.attr.end, value) else null
            is TextLoc -> {
                // Only text made of a single piece is rewritten in place.
                if (loc.pieces.size != 1 || value.isEmpty() || value != value.trim() || !writable(value, null)) return null
                val piece = loc.pieces[0]
                // A comment inside the span makes the original text differ from the joined pieces,
                // so such text is left alone rather than overwritten with the comment.
                if (text.substring(piece.first, piece.last + 1) != loc.value) return null
                TextLines.splice(text, piece.first, piece.last + 1, value)
            }
        }
    }

    // Construction

    /**
     * Creates the element named by [path] under the deepest element that already
     * exists, filling in the levels in between, with [pairs] as attributes of the
     * deepest one. Everything placed in a single edit shares one indentation unit
     * and one newline, and the whole chain is written in one pass.
     */
    private fun createElement(
        text: String, doc: Doc, path: String, pairs: List<Pair<String, String>>
    ): String? {
        if (pairs.isEmpty()) return null
        val segs = segments(path)
        // Walk down to the deepest ancestor that exists exactly once; an ambiguous one stops here.
        var deepest: Element? = null
        var k = 0
        while (k < segs.size) {
            val p = segs.subList(0, k + 1).joinToString("/")
            val found = doc.elements[p]?.singleOrNull()
            if (found == null) {
                // Several elements at this path make the insertion point ambiguous.
                if (doc.elements.containsKey(p)) return null
                break
            }
            deepest = found
            k++
        }
        // The whole path already exists, so there is nothing to create.
        if (k == segs.size) return null
        val parent = deepest ?: return null
        // A self-closing or unclosed parent has no interior to insert into.
        if (parent.selfClosing || parent.closeStart < 0) return null

        // New attributes use the quote of the document's first attribute.
        val known = doc.all.flatMap { it.attrs.values }.firstOrNull()
        val identQuote = known?.quote ?: '"'

        // One new element per missing segment. A `tag[value]` segment gets the identifying
        // attribute most used by elements of that tag, preferring the parent's own children.
        val missing = segs.subList(k, segs.size).mapIndexed { i, tag ->
            val m = SEGMENT.matchEntire(tag) ?: return null
            val t = m.groupValues[1]
            val value = m.groups[2]?.value
            val ident = if (value != null) {
                // Only the first missing level sits beside existing children; deeper levels are
                // new and have none.
                val same = if (i == 0) parent.children.filter { it.tag == t } else emptyList()
                val sibs = same.ifEmpty { doc.all.filter { it.tag == t } }
                sibs.mapNotNull { it.ident }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                    ?: return null
            } else {
                // A plain segment is not added next to a like-named child without an identifier.
                if (i == 0 && parent.children.any { it.tag == t && it.ident == null }) return null
                null
            }
            if (value != null && !writable(value, identQuote)) return null
            Triple(t, ident, value)
        }
        // Every attribute must have a name and a writable value.
        if (pairs.any { !writable(it.second, identQuote) || it.first.isEmpty() }) return null

        val nl = ConfigFormats.eolOf(text)
        val indentStep = indentUnit(text, doc)
        // New siblings align with the last child's line. If content precedes that child on its
        // line, the parent's indent plus one unit is used.
        val baseIndent = parent.children.lastOrNull()?.let { lineIndent(text, it.start) }
            ?: ((lineIndent(text, parent.start) ?: "") + indentStep)

        // Every opening tag is written before any closing tag, so plain concatenation keeps
        // the nesting intact.
        val block = buildString {
            for (i in missing.indices) {
                val indent = baseIndent + indentStep.repeat(i)
                append(nl); append(indent)
                append(openTag(missing, identQuote, pairs, i))
                // The deepest new element self-closes. For missing `a/b/c` the block is `<a>`,
                // `<b>`, `<c … />`, `</b>`, `</a>`, each on its own line and one unit deeper.
                append(if (i == missing.lastIndex) " />" else ">")
            }
            // Closing starts one level up because the deepest element closed itself.
            for (i in missing.lastIndex - 1 downTo 0) {
                append(nl); append(baseIndent + indentStep.repeat(i))
                append("</").append(missing[i].first).append(">")
            }
        }

        // New elements go after the last child, or directly after the parent's opening tag.
        val insertAt = parent.children.lastOrNull()?.let { if (it.selfClosing) it.end else it.closeEnd }
            ?: parent.end
        var out = TextLines.splice(text, insertAt, insertAt, block)
        // "<parent>\n</parent>" becomes "<parent>\n…children…\n</parent>".
        if (parent.children.isEmpty()) {
            // The insertion precedes the closing tag, so its offsets shift by block.length.
            // Whitespace between them becomes a newline plus the parent's indent, putting
            // `</parent>` on its own line.
            val inner = out.substring(insertAt + block.length, parent.closeStart + block.length)
            if (inner.isBlank()) out = TextLines.splice(out, insertAt + block.length, parent.closeStart + block.length,
                nl + (lineIndent(text, parent.start) ?: ""))
        }
        return out
    }

    /**
     * Writes an attribute onto an element that exists but lacks it. Nothing is added to an
     * identified element that has no `value` attribute and at most one other attribute, and no
     * `value` attribute is added to an identified element, since either would change which
     * entries the element reads as.
     */
    private fun createAttr(text: String, el: Element, name: String, value: String): String? {
        if (name.isEmpty() || el.attrs.containsKey(name)) return null
        // On an identified element with fewer than two other attributes and no `value`, one more
        // attribute would move entries between `path` and `path@attr`. A new `value` would take
        // over the element's own entry.
        if (el.ident != null && (el.rest.size < 2 && !el.rest.containsKey("value")
            || name == "value")) return null
        val quote = el.attrs.values.firstOrNull()?.quote ?: '"'
        if (!writable(value, quote)) return null
        val insert = " $name=$quote$value$quote"
        return TextLines.splice(text, el.attrsEnd, el.attrsEnd, insert)
    }

    // Parse

    private class Frame(val path: String, val element: Element?) {
        val counts = HashMap<String, Int>()
        val pieces = ArrayList<IntRange>()
    }

    internal fun parse(text: String): Doc {
        // Declarations and comments are left out of the text that is parsed; hiddenStrip maps
        // each offset in it back to the original text, so edits keep them.
        val hiddenStrip = ArrayList<Int>() // clean offset → original offset
        val cleanSb = StringBuilder()
        run {
            var last = 0
            for (m in HIDDEN.findAll(text)) {
                while (last < m.range.first) { cleanSb.append(text[last]); hiddenStrip += last; last++ }
                last = m.range.last + 1
            }
            while (last < text.length) { cleanSb.append(text[last]); hiddenStrip += last; last++ }
            // The extra entry maps the one-past-the-end offset, so a range ending at the last
            // character still translates.
            hiddenStrip += text.length
        }
        val clean = cleanSb.toString()
        val pos = hiddenStrip
        fun o(p: Int) = pos[p]
        val entries = LinkedHashMap<String, MutableList<Loc>>()
        val byPath = LinkedHashMap<String, MutableList<Element>>()
        val all = ArrayList<Element>()
        val stack = ArrayList<Frame>().apply { add(Frame("", null)) }
        var cursor = 0

        for (m in TAG.findAll(clean)) {
            val top = stack.last()
            // Text outside every element is not collected.
            if (stack.size > 1) {
                // Collect the line-trimmed chunks of the text between tags; they are joined into
                // the element's text when it closes.
                for (ln in TextLines.of(clean.substring(cursor, m.range.first))) {
                    val s = TextLines.trimmed(clean, cursor + ln.start, cursor + ln.end)
                    if (!s.isEmpty()) top.pieces += s
                }
            }
            cursor = m.range.last + 1

            val closing = m.groupValues[1].isNotEmpty()
            if (closing) {
                // A closing tag with no open element is ignored.
                if (stack.size > 1) {
                    val fr = stack.removeAt(stack.lastIndex)
                    fr.element!!.closeStart = o(m.range.first); fr.element.closeEnd = o(m.range.last + 1)
                    // The element's text, with its pieces mapped back to the original text.
                    if (fr.pieces.isNotEmpty())
                        // Each piece maps its end through its last character, so a hidden
                        // comment right after the text stays outside the range.
                        put(entries, fr.path, TextLoc(fr.element.id, fr.pieces.joinToString("") { clean.substring(it.first, it.last + 1) }, fr.pieces.map { o(it.first) until o(it.last) + 1 }))
                }
                continue
            }

            val tag = m.groupValues[2]
            val attrs = parseAttrs(m.groupValues[3], m.groups[3]?.range?.first ?: (m.range.first + 1), 
                clean, pos)
            val fr = stack.last()

            val ident = KEY_ATTRS.firstOrNull { it in attrs }
            val myPath = if (ident != null) "${tag}[${attrs[ident]!!.value}]"
                else bump(fr.counts, tag).let { if (it == 0) tag else "${tag}[$it]" }
            val path = if (fr.path.isEmpty()) myPath else "${fr.path}/$myPath"

            // Every attribute except the identifying one
            val rest = attrs.filterKeys { it != ident }
            val nameAttr = m.groups[2]!!
            // Insertion goes right after the last attribute, before any whitespace or `/`.
            val attrsEnd = o(
                if (m.groups[3]?.value?.isNotEmpty() == true) m.groups[3]!!.range.last + 1
                else nameAttr.range.last + 1)
            val tagEnd = o(nameAttr.range.last + 1)
            val el = Element(all.size, path, tag, fr.element, start = o(m.range.first),
                tagEnd, attrsEnd, end = o(m.range.last + 1), m.groupValues[4].isNotEmpty(), 
                attrs, ident, rest)
            all += el
            fr.element?.children?.add(el)
            byPath.getOrPut(path) { mutableListOf() }.add(el)
            when {
                // Unambiguous address → the attribute IS the value (one attr) or the value + sub-attrs
                ident != null && rest.size == 1 -> put(entries, path, AttrLoc(el.id, rest.values.first()))
                ident != null && "value" in rest -> {
                    put(entries, path, AttrLoc(el.id, rest["value"]!!))
                    for ((n, a) in rest) if (n != "value") put(entries, "$path@$n",
                        AttrLoc(el.id, a))
                }
                else -> for ((n, a) in rest) put(entries, "$path@$n", AttrLoc(el.id, a))
            }

            // A self-closing element has no children or text, so it gets no frame.
            if (!m.groupValues[4].isNotEmpty()) stack.add(Frame(path, el))
        }
        return Doc(entries, byPath, all)
    }

    /** Stores an entry, replacing any earlier one from the same element. */
    private fun put(entries: LinkedHashMap<String, MutableList<Loc>>, path: String, loc: Loc) {
        val row = entries.getOrPut(path) { mutableListOf() }
        // One element can yield two entries at one path: `<a id="x" v="1">t</a>` stores v at
        // `a[x]`, then its text replaces that entry when the element closes.
        row.removeAll { it.element == loc.element }
        row += loc
    }
    
    /** A place in the file that reads as one entry. */
    sealed class Loc(val element: Int, val value: String)

    class AttrLoc(element: Int, val attr: Attr) : Loc(element, attr.value)

    // An element's text, joined from one or more trimmed pieces.
    class TextLoc(element: Int, value: String, val pieces: List<IntRange>) : Loc(element, value)

    private fun parseAttrs(s: String, base: Int, clean: String, pos: List<Int>): Map<String, Attr> {
        val o = { p: Int -> pos[p] }
        val out = LinkedHashMap<String, Attr>()
        for (m in ATTR.findAll(s)) {
            val q = m.groups[2] ?: m.groups[3]!!
            val gs = base + q.range.first
            val ge = gs + q.value.length
            // The character before the value is its opening quote; group 2 is a double-quoted
            // value, group 3 a single-quoted one.
            out[m.groupValues[1]] = Attr(m.groupValues[1], o(gs), o(ge), clean[base + q.range.first - 1], q.value)
        }
        return out
    }

    private fun bump(counts: HashMap<String, Int>, tag: String): Int {
        val i = counts[tag] ?: 0; counts[tag] = i + 1; return i
    }

    /** Splits a path at `/` separators that are outside any `[…]`. */
    private fun segments(path: String): List<String> {
        val out = ArrayList<String>()
        var depth = 0;
        var start = 0
        for (i in path.indices) when (path[i]) {
            '[' -> depth++
            ']' -> depth--
            '/' -> if (depth == 0) {
                out += path.substring(start, i); start = i + 1
            }
        }
        out += path.substring(start)
        return out
    }

    /** Whitespace that starts the line containing [offset], or null when content precedes it. */
    private fun lineIndent(text: String, offset: Int): String? {
        var i = offset
        // Stopping at '\r' as well keeps CRLF lines correct.
        while (i > 0 && text[i - 1] != '\n' && text[i - 1] != '\r') i--
        val s = text.substring(i, offset)
        return s.takeIf { it.isBlank() }
    }

    /** The unit one level deeper than a parent, inferred from the first element indented deeper than its parent. */
    private fun indentUnit(text: String, doc: Doc): String {
        for (el in doc.all) {
            val parent = el.parent ?: continue
            val c = lineIndent(text, el.start) ?: continue
            val p = lineIndent(text, parent.start) ?: continue
            // A parent at two spaces and a child at four gives a unit of two spaces. With no such
            // pair the unit is a tab.
            if (c.length > p.length && c.startsWith(p)) return c.substring(p.length)
        }
        return "\t"
    }

    /**
     * Whether a value can be written as character data or an attribute value without being
     * reinterpreted. `<` begins markup, a raw line break would need normalization, and raw CR is
     * folded to LF by XML parsers. `&` is allowed only as part of an entity reference. Neither
     * quote character can be inside an attribute delimited by it.
     */
    private fun writable(value: String, quote: Char?): Boolean {
        if ('<' in value || '\n' in value || '\r' in value) return false
        if (quote != null && quote in value) return false
        // `a &amp; b` passes; `a & b` fails because the bare `&` survives the removal.
        return '&' !in ENTITY.replace(value, "")
    }

    private val ENTITY = Regex("&(\\w+|#\\d+|#x[0-9a-fA-F]+);")

    /** `parent@attr` → `parent` and `attr`, or null when [key] names an element rather than an attribute. */
    private fun splitAttr(key: String): Pair<String, String>? {
        val at = key.lastIndexOf('@')
        // An '@' followed by ']' or '/' lies inside a bracketed value or an earlier segment, so it
        // does not mark an attribute. `@x` has no element part.
        if (at <= 0 || key.indexOf(']', at) >= 0 || key.indexOf('/', at) >= 0) return null
        return key.substring(0, at) to key.substring(at + 1)
    }

    /** Opening tag for segment [i], with [pairs] folded into the deepest element. */
    private fun openTag(
        segs: List<Triple<String, String?, String?>>, q: Char, pairs: List<Pair<String, String>>, i: Int
    ): String {
        val (t, idName, idVal) = segs[i]
        return buildString {
            append("<").append(t)
            if (idName != null) append(" ").append(idName).append("=").append(q).append(idVal).append(q)
            if (i == segs.lastIndex) pairs.forEach { append(" ").append(it.first).append("=").append(q).append(it.second).append(q) }
        }
    }
}
