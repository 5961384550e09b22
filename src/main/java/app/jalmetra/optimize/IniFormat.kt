package app.jalmetra.optimize

/**
 * Patching for INI-style config files.
 *
 * Design: entries are matched by a dotted path (`"section.key"`), but edits
 * are byte splices at the exact value range — the rest of the document
 * is never rewritten, so comments, blank lines and other content survive
 * byte-for-byte. Shapes that can't be handled leave the text untouched
 * (return null); the op is skipped, never half-applied.
 */
object IniFormat : ConfigFormat {

    class Entry(
        val flat: String,     // "section.key" or bare "key"
        val section: String?, // enclosing section
        val name: String,     // the key as written
        val line: Int,        // line index
        val valueStart: Int,  // char range of the value, whitespace and trailing comment trimmed
        val valueEnd: Int,
        val value: String,
    )

    class Header(val name: String, val line: Int)

    class Doc(
        val text: String,
        val lines: List<Line>,
        val entries: List<Entry>,
        val headers: List<Header>,
    )

    /**
     * Strips a trailing `;` comment from [value]. A `;` starts a comment when
     * it is outside double quotes, not the first character, and is preceded
     * by whitespace or followed by whitespace or the end of the text.
     */
    fun bare(value: String): String {
        val at = commentAt(value, 0, value.length)
        /**
         * bare("1 ; note") gives "1", since the space before ';' is dropped too.
         */
        return if (at >= 0) value.substring(0, at).trimEnd() else value
    }

    private fun commentAt(line: String, from: Int, to: Int): Int {
        var inQuotes = false
        for (i in from until to) {
            val c = line[i]
            if (c == '"') { inQuotes = !inQuotes; continue }
            // A ';' inside double quotes, or at the very start of the range, never starts a
            // comment.
            if (c != ';' || inQuotes || i <= from) continue
            // "a;b" is kept as a value, while "a ;b" and a trailing "a;" count as comments. The
            // end of the range counts as whitespace.
            if (!line[i - 1].isWhitespace() &&
                i + 1 != to && !line[i + 1].isWhitespace()
            ) continue
            return i
        }
        return -1
    }

    internal fun bareOp(op: FileOp): FileOp = op.copy(
        value = op.value?.let(::bare),
        ladder = op.ladder?.map { it?.let(::bare) },
        default = op.default?.let(::bare),
    )

    private val HEADER = Regex("^\\[([^\\]]+)]$")
    // key = value
    private val PAIR = Regex("^([^=]+?)\\s*=\\s*(.*)$")

    internal fun parse(text: String, strictBlocks: Boolean): Doc? {
        val lines = TextLines.of(text)
        val entries = ArrayList<Entry>()
        val headers = ArrayList<Header>()
        var current: String? = null
        for (idx in lines.indices) {
            val ln = lines[idx]
            val r = TextLines.trimmed(text, ln.start, ln.end)
            if (r.isEmpty()) continue
            val trimmed = text.substring(r.first, r.last + 1)
            when {
                trimmed.startsWith(";") || trimmed.startsWith("#") || trimmed.startsWith("//") -> Unit
                HEADER.matchEntire(trimmed) != null -> {
                    current = HEADER.matchEntire(trimmed)!!.groupValues[1]
                    headers.add(Header(current, idx))
                }
                // Lines starting with '<', '{' or '"' are never pairs, even when they contain '='.
                PAIR.matchEntire(trimmed) != null && !trimmed.startsWith("<") &&
                    !trimmed.startsWith("{") && !trimmed.startsWith("\"") -> {
                    val m = PAIR.matchEntire(trimmed)!!
                    val key = m.groupValues[1].trim()
                    val vrange = m.groups[2]!!.range
                    // Match offsets are relative to the trimmed line, so r.first maps them back
                    // into the whole text.
                    var vr = TextLines.trimmed(text, r.first + vrange.first, r.first + vrange.last + 1)
                    if (!vr.isEmpty()) {
                        // A comment after the value is excluded from the value
                        // range, so edits splice into the value only.
                        val c = commentAt(text, vr.first, vr.last + 1)
                        if (c >= 0) vr = TextLines.trimmed(text, vr.first, c)
                    }
                    entries.add(
                        Entry(
                            flat = if (current == null) key else "$current.$key",
                            section = current,
                            name = key,
                            line = idx,
                            valueStart = vr.first,
                            valueEnd = vr.last + 1,
                            value = text.substring(vr.first, vr.last + 1),
                        ),
                    )
                }
                // In strict mode any line that is not blank, a comment, a header or a pair rejects
                // the whole document. doc() passes false, so it never gets null here.
                strictBlocks -> return null  // unrecognized line in strict mode
                else -> Unit
            }
        }
        return Doc(text, lines, entries, headers)
    }

    private fun flatOf(op: FileOp): String =
        if (op.section.isEmpty()) op.key else "${op.section}.${op.key}"

    private fun matches(doc: Doc, op: FileOp): List<Entry> {
        // The wildcard matches the key in every section and at top level.
        if (op.section == "*") {
            val all = doc.entries.filter { it.name == op.key }
            // Case-insensitive fallback only when the exact pass found nothing.
            return all.ifEmpty { doc.entries.filter { it.name.equals(op.key, true) } }
        }
        val flat = flatOf(op)
        val exact = doc.entries.filter { it.flat == flat }
        return exact.ifEmpty { doc.entries.filter { it.flat.equals(flat, true) } }
    }

    // ── ConfigFormat ─────────────────────────────────────────────────────────

    private fun doc(text: String): Doc = parse(text, strictBlocks = false)!!

    /**
     * With duplicate keys the later entry overwrites the earlier one, which matches what read()
     * returns.
     */
    override fun entries(text: String): Map<String, String> =
        doc(text).entries.associate { it.flat to it.value }

    /**
     * The last matching entry wins, the same one read() and applyOne() use.
     */
    override fun entryKey(text: String, op: FileOp): String =
        matches(doc(text), op).lastOrNull()?.flat ?: flatOf(op)

    override fun entryKeys(text: String, op: FileOp): Set<String> =
        if (op.section == "*") matches(doc(text), op).map { it.flat }.toCollection(LinkedHashSet())
        else setOf(entryKey(text, op))

    override fun read(text: String, op: FileOp): String? =
        matches(doc(text), op).lastOrNull()?.value

    // ── write ────────────────────────────────────────────────────────────────

    private fun findHeader(doc: Doc, name: String): Header? =
        doc.headers.firstOrNull { it.name == name } ?: doc.headers.firstOrNull { it.name.equals(name, true) }

    internal fun hasSection(text: String, name: String): Boolean =
        findHeader(doc(text), name) != null

    /**
     * Remove ONLY an empty section: the header line, its blank lines, and one
     * blank line directly above the header. A section that still holds any
     * non-blank line is kept and the text comes back as-is.
     */
    internal fun removeEmptySection(text: String, name: String): String {
        val doc = doc(text)
        val h = findHeader(doc, name) ?: return text
        val nextHeader = doc.headers.firstOrNull { it.line > h.line }
        val end = nextHeader?.line ?: doc.lines.size

        fun isBlankLine(i: Int): Boolean {
            val ln = doc.lines[i]
            return text.substring(ln.start, ln.end).isBlank()
        }

        if ((h.line + 1 until end).any { !isBlankLine(it) }) return text

        // At most one blank line above the header is removed along with it.
        val start = if (h.line > 0 && isBlankLine(h.line - 1)) h.line - 1 else h.line
        // When the header is the last line of its section, end - 1 is the header itself. breakEnd
        // takes its line break too.
        return TextLines.splice(text, doc.lines[start].start, doc.lines[end - 1].breakEnd, "")
    }

    /**
     * Insert [newLine] as a new line directly after line [idx].
     */
    private fun insertAfter(text: String, doc: Doc, idx: Int, newLine: String): String {
        val end = doc.lines[idx].end
        return TextLines.splice(text, end, end, ConfigFormats.eolOf(text) + newLine)
    }

    private fun lastContentLine(doc: Doc, first: Int, until: Int): Int? =
        (until - 1 downTo first).firstOrNull { i ->
            val ln = doc.lines[i]
            ln.end > ln.start && doc.text.substring(ln.start, ln.end).isNotBlank()
        }

    /** The separator as written on the line of [siblings] (e.g. `=` or ` = `), or `=` when there is none. */
    private fun separator(doc: Doc, siblings: Entry?): String {
        if (siblings == null) return "="
        val ln = doc.lines[siblings.line]
        val before = doc.text.substring(ln.start, siblings.valueStart)
        // The value follows '=', so `before` always contains one. For "key = 1", before is "key =
        // ", eq is "key ", and the result is " = ".
        val eq = before.substring(0, before.indexOf('='))
        return before.substring(eq.trimEnd().length) // whitespace around '=' included
    }

    private fun create(text: String, doc: Doc, op: FileOp, value: String): String? {
        if (op.section.isEmpty()) {
            // Operating at top level; land it before the first header (globals).
            val firstHeader = doc.headers.firstOrNull()?.line ?: doc.lines.size
            val topLevel = doc.entries.filter { it.section == null }
            // If the file has sections but no top-level entry yet, the op is skipped instead of
            // adding a first global.
            if (doc.headers.isNotEmpty() && topLevel.isEmpty()) return null
            var separator = separator(doc, topLevel.lastOrNull())
            var newLine = "${op.key}$separator$value"
            val at = lastContentLine(doc, 0, firstHeader)
            return if (at != null) {
                insertAfter(text, doc, at, newLine)
            } else if (text.isEmpty()) {
                // Empty document: don't invent a leading newline.
                newLine
            } else {
                // Only blank lines: prepend the new line.
                newLine + ConfigFormats.eolOf(text) + text
            }
        }
        val header = findHeader(doc, op.section)
        if (header == null) {
            val eol = ConfigFormats.eolOf(text)
            val sep = "="
            fun block(eolStyle: String) = "[${op.section}]$eolStyle${op.key}$sep$value"
            val newLine = block(eol)
            val at = lastContentLine(doc, 0, doc.lines.size)
            return if (at != null) {
                // The extra eol leaves a blank line between the previous content and the new
                // section.
                insertAfter(text, doc, at, eol + newLine)
            } else if (text.isEmpty()) {
                newLine + eol
            } else {
                newLine + eol + text
            }
        }
        val inSection = doc.entries
            .filter { it.line in (header.line + 1) until (doc.headers.firstOrNull { h -> h.line > header.line }?.line ?: doc.lines.size) }
        val sep = separator(doc, inSection.lastOrNull())
        // An empty section gets the key directly under its header.
        return insertAfter(text, doc, lastContentLine(doc, header.line + 1, (doc.headers.firstOrNull { h -> h.line > header.line }?.line ?: doc.lines.size)) ?: header.line, "${op.key}$sep$value")
    }

    private fun applyOne(text: String, op: FileOp): String? {
        val doc = doc(text)
        if (op.section == "*") return applyEverywhere(text, doc, op)
        val target = matches(doc, op).lastOrNull()
        if (op.isDelete) {
            var out = text
            // Deleting a key that isn't present returns the text unchanged rather than null.
            if (target != null) out = TextLines.removeLine(out, doc.lines, target.line) ?: out
            return out
        }
        val value = op.value ?: return null
        // A value with a line break would split the entry, and leading or trailing whitespace
        // would be trimmed away on the next parse, so such values are refused.
        if (value.contains('\n') || value.contains('\r') || value != value.trim()) return null
        if (target == null) return create(text, doc, op, value)
        return TextLines.splice(text, target.valueStart, target.valueEnd, value)
    }

    /** `section: "*"` — the key is replaced (or removed) in every block that has it. */
    private fun applyEverywhere(text: String, doc: Doc, op: FileOp): String? {
        var out = text
        // Duplicate lines are removed bottom-up, so line indices above each removed line stay
        // valid. Values are spliced bottom-up, so the offsets of earlier entries stay valid.
        val targets = matches(doc, op).sortedByDescending { it.line } // bottom-up keeps offsets valid
        if (op.isDelete) {
            // Lines are recomputed from the current text because the previous removal shifted
            // every offset after it.
            for (t in targets) out = TextLines.removeLine(out, TextLines.of(out), t.line) ?: out
            return out
        }
        val value = op.value ?: return null
        // With no matching entry anywhere, the op is skipped; a wildcard op never creates a key.
        if (targets.isEmpty() || value.contains('\n') || value.contains('\r') || value != value.trim()) return null
        for (t in targets) out = TextLines.splice(out, t.valueStart, t.valueEnd, value)
        return out
    }

    override fun apply(text: String, ops: List<FileOp>): String {
        var out = text
        // Each op re-parses the output of the previous one. A refused op (null) leaves the text as
        // it was, and the remaining ops still run.
        for (op in ops) applyOne(out, op)?.let { out = it }
        return out
    }
}
