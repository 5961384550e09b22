/*
 * JsonFormat reads and edits JSON configuration text in place. It changes only the character
 * ranges of the affected values and leaves all other text exactly as written. Parser builds a tree
 * of Nodes that records each value's start and end offsets, and flatten turns that tree into keys
 * such as "a.b[0]" that map to scalar Prims. Plain keys go through the flattened map, create and
 * delete; selector keys go through selectorPath and resolve; keys containing '|' go through entry,
 * readEntry and writeEntry. When the text does not parse, each public method hands the whole call
 * to CfgFormat.
 */
package app.jalmetra.optimize

object JsonFormat : ConfigFormat {

    /**
     * Matches non-negative integers with no leading zeros, such as "0" or "42" but not "007" or
     * "-1"; it checks entry positions and list indices.
     */
    private val INTEGER = Regex("0|[1-9][0-9]*")
    /**
     * Decides whether encode may write a value bare: "1.5e3", "true" or "null" stay unquoted,
     * while "abc" or "01" get quoted.
     */
    private val LITERAL = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?|true|false|null")
    private val SELECTOR_MATCH = Regex("")

    /**
     * Each op works on the result of the previous one and reparses it; an op that yields null is
     * skipped without undoing the earlier ones.
     */
    override fun apply(text: String, ops: List<FileOp>): String {
        var out = text
        for (op in ops) {
            val step = applyOne(out, op)
            if (step != null) out = step
        }
        // When blank input has become content, a trailing newline is added; blank input that stays
        // unchanged is returned as it was.
        if (text.isBlank() && out != text) out += "\n"
        return out
    }

    /**
     * Gives every scalar in document order, with the last duplicate member winning; string values
     * come back unescaped and bare literals come back as written.
     */
    override fun entries(text: String): Map<String, String> {
        if (text.isBlank()) return emptyMap()
        val root = parse(text) ?: return CfgFormat.entries(text)
        return prims(root).mapValues { it.value.value }
    }

    override fun read(text: String, op: FileOp): String? {
        if (text.isBlank()) return null
        val root = parse(text) ?: return CfgFormat.read(text, op)
        // Plain keys are looked up in the flattened map, '|' keys are read through entry, and
        // other selectors must resolve to a scalar.
        if (!isSelector(op.key)) return prims(root)[op.key]?.value
        return if (op.key.contains('|')) entry(root, op.key)?.let(::readEntry)
        else selectorPrim(root, op.key)?.value
    }

    override fun has(text: String, op: FileOp): Boolean {
        if (text.isBlank()) return false
        val root = parse(text) ?: return CfgFormat.has(text, op)
        // A '|' key counts as present once entry resolves, even if readEntry would return null;
        // other keys go through read, so a selector that hits an object or array counts as absent.
        return if (op.key.contains('|')) entry(root, op.key) != null else read(text, op) != null
    }

    // A selector key stands for the flattened key of the value it selects.
    override fun entryKey(text: String, op: FileOp): String {
        // Blank text is treated as JSON here, so a selector on empty text falls through entryKeys
        // to the key itself.
        if (text.isBlank() || parse(text) != null) {
            if (isSelector(op.key)) return entryKeys(text, op).first()
            return op.key
        }
        return CfgFormat.entryKey(text, op)
    }

    override fun entryKeys(text: String, op: FileOp): Set<String> {
        if (!isSelector(op.key)) return setOf(entryKey(text, op))
        if (text.isNotBlank()) {
            val root = parse(text)
            if (root != null) {
                val sources = if (op.key.contains('|')) {
                    // Both the value and the position field are reported, because writeEntry may
                    // rewrite both; the list itself is never written.
                    entry(root, op.key)?.let { listOfNotNull(it.value, it.position) }
                } else {
                    selectorPrim(root, op.key)?.let { listOf(it) }
                }
                // flatKeys maps the selected Prims back to their flattened keys by start offset.
                if (!sources.isNullOrEmpty()) return flatKeys(root, sources)
            }
        }
        // Nothing selected: the key itself stands in.
        return setOf(op.key)
    }

    // Recursive-descent parser; any syntax error throws FormatException.
    private class Parser(val text: String) {
        /**
         * Cursor into text; every Node keeps the half-open range [start, end), and later splices
         * depend on it.
         */
        var pos = 0
        fun fail(): Nothing = throw FormatException("not valid json at $pos")
        fun ws() {
            // Skips only space, tab, newline and carriage return; comments are not allowed.
            while (pos < text.length && (text[pos] == ' ' || text[pos] == '\t' || text[pos] == '\n' || text[pos] == '\r')) pos++
        }

        fun value(): Node {
            ws()
            if (pos >= text.length) fail()
            return when (text[pos]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> {
                    // A string Prim's range includes both quotes, so a splice replaces the whole
                    // literal, while content holds the unescaped text.
                    val start = pos
                    val content = string()
                    Prim(start, pos, true, content)
                }

                else -> literal()
            }
        }

        /**
         * Entered with pos on '{'. Duplicate names are all kept in order, and lookups elsewhere
         * take the last one. After a comma a quoted name is required, so a trailing comma fails.
         */
        fun obj(): Obj {
            val start = pos
            pos++
            val members = mutableListOf<Member>()
            ws()
            if (pos < text.length && text[pos] == '}') {
                pos++
                return Obj(start, pos, members)
            }
            while (true) {
                ws()
                if (pos >= text.length || text[pos] != '"') fail()
                // nameStart and nameEnd bound the quoted name; create copies the spacing around it
                // and delete cuts on it.
                val nameStart = pos
                val name = string()
                val nameEnd = pos
                ws()
                if (pos >= text.length || text[pos] != ':') fail()
                pos++
                members += Member(nameStart, name, nameEnd, value())
                ws()
                if (pos >= text.length) fail()
                when (text[pos]) {
                    ',' -> pos++
                    '}' -> {
                        pos++
                        return Obj(start, pos, members)
                    }

                    else -> fail()
                }
            }
        }

        /**
         * Entered with pos on '['; it returns with pos just past the matching ']'.
         */
        fun arr(): Arr {
            val start = pos
            pos++
            val items = mutableListOf<Node>()
            ws()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return Arr(start, pos, items)
            }
            while (true) {
                items += value()
                ws()
                if (pos >= text.length) fail()
                when (text[pos]) {
                    ',' -> pos++
                    ']' -> {
                        pos++
                        return Arr(start, pos, items)
                    }

                    else -> fail()
                }
            }
        }

        /**
         * Entered on the opening quote; it returns with pos just past the closing quote. Reaching
         * the end of the text without a closing quote fails.
         */
        fun string(): String {
            pos++
            val out = StringBuilder()
            while (pos < text.length) {
                val c = text[pos++]
                if (c == '"') return out.toString()
                if (c == '\\') {
                    if (pos >= text.length) fail()
                    when (val e = text[pos++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) fail()
                            out.append(text.substring(pos, pos + 4).toIntOrNull(16)?.toChar() ?: fail())
                            pos += 4
                        }

                        else -> fail()
                    }
                } else {
                    // Raw control characters, such as a literal tab inside a string, are rejected.
                    if (c.code < 0x20) fail()
                    out.append(c)
                }
            }
            fail()
        }

        /**
         * The fixed words are tried first and stored verbatim, including "Infinity" and
         * "-Infinity", which go beyond standard JSON. Numbers keep their exact source text, so
         * "1.50" is not normalised.
         */
        fun literal(): Prim {
            val start = pos
            for (word in listOf("true", "false", "null", "", "Infinity", "-Infinity")) {
                if (text.startsWith(word, pos)) {
                    pos += word.length
                    return Prim(start, pos, false, word)
                }
            }
            val number = NUMBER_AT.matchAt(text, pos) ?: fail()
            // range.last is inclusive, so adding one gives the exclusive end offset.
            pos = number.range.last + 1
            return Prim(start, pos, false, number.value)
        }
    }

    /**
     * Returns null instead of throwing, and also when anything but whitespace follows the value;
     * for example, "{} x" gives null.
     */
    internal fun parse(text: String): Node? = try {
        val parser = Parser(text)
        if (text.startsWith("")) parser.pos = 1
        parser.value().also { parser.ws() }.takeIf { parser.pos == text.length }
    } catch (_: FormatException) {
        null
    }

    /**
     * Object members are joined with '.', except at the root, and array items get "[i]":
     * {"a":{"b":[1,2]}} yields "a.b[0]" and "a.b[1]". Empty objects and arrays add no key, and a
     * scalar root gets the key "".
     */
    private fun flatten(node: Node, prefix: String, out: LinkedHashMap<String, Prim>) {
        when (node) {
            is Obj -> {
                val lastIndex = HashMap<String, Int>()
                // Records each name's last index, so only the last duplicate is walked and earlier
                // ones stay invisible.
                node.members.forEachIndexed { index, member -> lastIndex[member.name] = index }
                node.members.forEachIndexed { index, member ->
                    if (lastIndex[member.name] == index) {
                        flatten(member.value, if (prefix.isEmpty()) member.name else "$prefix.${member.name}", out)
                    }
                }
            }

            is Arr -> node.items.forEachIndexed { i, item -> flatten(item, "$prefix[$i]", out) }
            is Prim -> out[prefix] = node
        }
    }

    /**
     * LinkedHashMap keeps document order for entries and for flatKeys.
     */
    private fun prims(root: Node): LinkedHashMap<String, Prim> =
        LinkedHashMap<String, Prim>().also { flatten(root, "", it) }

    // Flattened keys of the scalars that sit at the selected positions.
    private fun flatKeys(root: Node, selected: List<Prim>): Set<String> {
        // No two Prims share a start offset, so offsets identify the selected scalars.
        val wanted = selected.map { it.start }.toSet()
        return prims(root).filterValues { it.start in wanted }.keys
    }

    // Selectors: ** descends to any depth, [*] takes every array item, [k=v] keeps array
    // items or objects whose string field k equals v, [n] indexes an array, and a name takes
    // the last duplicate member (like flatten).
    sealed class Node(val start: Int, val end: Int)
    /**
     * string tells a quoted value from a bare one; value is the unescaped content for strings and
     * the raw source text for literals.
     */
    class Prim(start: Int, end: Int, val string: Boolean, val value: String) : Node(start, end)
    /**
     * Holds no range for the whole member, only for its name and through its value.
     */
    class Member(val nameStart: Int, val name: String, val nameEnd: Int, val value: Node)
    class Obj(start: Int, end: Int, val members: List<Member>) : Node(start, end)
    class Arr(start: Int, end: Int, val items: List<Node>) : Node(start, end)

    /**
     * Plain keys parsed by path produce only Name and Index; the other kinds come only from
     * selectorPath.
     */
    private sealed class Seg {
        data class Name(val name: String) : Seg()
        data class Index(val index: Int) : Seg()
        object AnyItem : Seg()
        object AnyDepth : Seg()
        data class Match(val field: String, val text: String) : Seg()
    }

    /**
     * A plain key like "a.b[0]" is not a selector, so it goes through the flattened map and can
     * create and delete members.
     */
    private fun isSelector(key: String) =
        key.contains('|') || key.contains("**") || key.contains("[*]") ||
                SELECTOR_MATCH.containsMatchIn(key)

    // Dots separate segments except inside brackets (match values may contain dots).
    private fun parts(key: String): List<String> {
        // "a[k=x.y].b" splits into "a[k=x.y]" and "b".
        val out = mutableListOf<String>()
        var start = 0
        var depth = 0
        key.forEachIndexed { i, c ->
            when {
                c == '.' && depth == 0 -> {
                    out += key.substring(start, i)
                    start = i + 1
                }

                c == '[' -> depth++
                c == ']' -> depth--
            }
        }
        out += key.substring(start)
        return out
    }

    /**
     * Each part is an optional leading "**", an optional name, then bracket tokens:
     * "**[id=main].port" gives AnyDepth, Match(id, main), Name(port). It returns null for "**x",
     * for an empty part without brackets such as "a..b", for bad brackets, and for an empty
     * result.
     */
    private fun selectorPath(key: String): List<Seg>? {
        val segs = mutableListOf<Seg>()
        for (part in parts(key)) {
            var rest = part
            if (rest.startsWith("**")) {
                segs += Seg.AnyDepth
                rest = rest.substring(2)
                if (rest.isEmpty()) continue
                if (!rest.startsWith("[")) return null
            }
            val bracket = rest.indexOf('[')
            val name = if (bracket < 0) rest else rest.substring(0, bracket)
            when {
                name.isNotEmpty() -> segs += Seg.Name(name)
                bracket >= 0 -> Unit
                else -> return null
            }
            rest = if (bracket < 0) "" else rest.substring(bracket)
            while (rest.isNotEmpty()) {
                val close = rest.indexOf(']')
                if (!rest.startsWith("[") || close < 0) return null
                val token = rest.substring(1, close)
                val eq = token.indexOf('=')
                val seg: Seg = when {
                    token == "*" -> Seg.AnyItem
                    // eq > 0 requires a field name, so "[=x]" falls to Index parsing and fails.
                    // "[-1]" becomes an Index that selects nothing.
                    eq > 0 -> Seg.Match(token.substring(0, eq), token.substring(eq + 1))
                    else -> Seg.Index(token.toIntOrNull() ?: return null)
                }
                segs += seg
                rest = rest.substring(close + 1)
            }
        }
        return segs.takeIf { it.isNotEmpty() }
    }

    /**
     * Takes the last duplicate, as flatten does.
     */
    private fun member(node: Node, name: String): Node? =
        if (node !is Obj) null else node.members.lastOrNull { it.name == name }?.value

    private fun matchesField(node: Node, seg: Seg.Match): Boolean {
        // Only string-valued fields match: {"id":1} does not match [id=1].
        return member(node, seg.field) is Prim && (member(node, seg.field)!! as Prim).let { it.string && it.value == seg.text }
    }

    /**
     * Keeps every candidate at each step, then deduplicates and sorts them by offset. Only the
     * earliest in the document is returned, so "servers[*].port" gives the first server's port.
     */
    private fun resolve(root: Node, segs: List<Seg>): Node? {
        var current = listOf(root)
        for (seg in segs) {
            current = current.flatMap { node ->
                when (seg) {
                    is Seg.Name -> listOfNotNull(member(node, seg.name))
                    is Seg.Index -> listOfNotNull((node as? Arr)?.items?.getOrNull(seg.index))
                    Seg.AnyItem -> (node as? Arr)?.items ?: emptyList()
                    is Seg.Match -> when (node) {
                        is Arr -> node.items.filter { matchesField(it, seg) }
                        is Obj -> listOf(node).filter { matchesField(it, seg) }
                        else -> emptyList()
                    }

                    // descendants includes the node itself, so "**" can match zero levels and
                    // "**.port" finds a top-level port.
                    Seg.AnyDepth -> buildList { descendants(node, this) }
                }
            }.distinctBy { it.start }.sortedBy { it.start }
        }
        return current.firstOrNull()
    }

    /**
     * Pre-order walk that includes shadowed duplicate members, unlike flatten.
     */
    private fun descendants(node: Node, out: MutableList<Node>) {
        out += node
        when (node) {
            is Obj -> node.members.forEach { descendants(it.value, out) }
            is Arr -> node.items.forEach { descendants(it, out) }
            is Prim -> {}
        }
    }

    /**
     * Null when the path is invalid, nothing matches, or the first match is an object or array.
     */
    private fun selectorPrim(root: Node, key: String): Prim? {
        val resolved = selectorPath(key)?.let { resolve(root, it) }
        return resolved as? Prim
    }

    // A scalar value in an object, with an optional list of scalar choices and an optional
    // integer position field beside it.
    private class Entry(val value: Prim, val list: Arr?, val position: Prim?)

    /**
     * The first term names a scalar member and its parent object, which is the root for a single
     * segment or else the first match of the remaining segments. A list with any non-scalar item,
     * or a position that is quoted or not INTEGER, is dropped to null rather than failing.
     */
    private fun entry(root: Node, query: String): Entry? {
        val terms = query.split(*charArrayOf())
        if (terms.size !in 2..3) return null
        val segs = selectorPath(terms[0]) ?: return null
        val field = segs.last() as? Seg.Name ?: return null
        val base = if (segs.size == 1) root else resolve(root, segs.dropLast(1))
        if (base !is Obj) return null
        val value = member(base, field.name) as? Prim ?: return null
        val listName = terms[1].takeIf { it.isNotEmpty() }
        val list = listName?.let { member(base, it) as? Arr }?.takeIf { array ->
            array.items.all { it is Prim }
        }
        val position = terms.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { orderName ->
            (member(base, orderName) as? Prim)?.takeIf { !it.string && INTEGER.matches(it.value) }
        }
        return Entry(value, list, position)
    }

    private fun isBoolean(value: Prim) =
        !value.string && (value.value == "true" || value.value == "false")

    private val NUMBER_AT = Regex("")

    private fun isNumber(value: Prim) = !value.string && NUMBER_AT.matchEntire(value.value) != null

    /**
     * Quoted and bare values never match; bare values also compare numerically, so "1.0" equals
     * "1", while strings must match exactly.
     */
    private fun same(item: Prim, value: Prim) =
        item.string == value.string && (item.value == value.value ||
                (!item.string && item.value.toDoubleOrNull()?.let { it == value.value.toDoubleOrNull() } == true))

    /**
     * With a list, the result is the index of the first equal item: "b" with ["a","b"] reads "1",
     * and a value not in the list reads null. Without a list, booleans read "1" or "0", numbers
     * read as written, and strings read null.
     */
    private fun readEntry(entry: Entry): String? {
        val list = entry.list
        return when {
            list != null -> list.items.indexOfFirst { same(it as Prim, entry.value) }.takeIf { it >= 0 }?.toString()
            isBoolean(entry.value) -> if (entry.value.value == "true") "1" else "0"
            isNumber(entry.value) -> entry.value.value
            else -> null
        }
    }

    /**
     * The inverse of readEntry: a list index copies that item's source literal into the value slot
     * and also stores the index in the position field. Booleans accept "1" or "0" and numbers
     * accept number text; any other input returns null.
     */
    private fun writeEntry(text: String, entry: Entry, value: String): String? {
        val splices = mutableListOf<Triple<Int, Int, String>>()
        val list = entry.list
        when {
            list != null -> {
                if (!INTEGER.matches(value)) return null
                val index = value.toIntOrNull() ?: return null
                // An index past the end, such as "5" with three items, rejects the write.
                if (index !in list.items.indices) return null
                val chosen = list.items[index] as Prim
                // Copy the chosen item's literal into the value slot.
                splices += Triple(entry.value.start, entry.value.end, text.substring(chosen.start, chosen.end))
                entry.position?.let { splices += Triple(it.start, it.end, index.toString()) }
            }

            isBoolean(entry.value) -> splices += Triple(
                entry.value.start, entry.value.end, when (value) {
                    "1" -> "true"
                    "0" -> "false"
                    else -> return null
                }
            )

            isNumber(entry.value) && NUMBER_AT.matchEntire(value) != null ->
                splices += Triple(entry.value.start, entry.value.end, value)

            else -> return null
        }
        var result = text
        // Splicing from the highest offset down keeps the lower offsets valid; the value and the
        // position are different members, so their ranges never overlap.
        splices.sortedByDescending { it.first }.forEach { (start, end, literal) ->
            result = TextLines.splice(result, start, end, literal)
        }
        return result
    }

    /**
     * A value that was quoted stays quoted, so writing "42" into a string field gives "42" with
     * quotes; new or bare values are quoted only when they are not literals.
     */
    private fun encode(value: String, original: Prim?) =
        if (original?.string == true || !LITERAL.matches(value)) quote(value) else value

    /**
     * Wraps the text in double quotes and escapes embedded quotes and backslashes.
     */
    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("")
            c == '\r' -> append("")
            c == '\t' -> append("")
            c.code < 0x20 -> append("".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /**
     * A delete returns the text unchanged rather than null, and a selector that matches nothing
     * returns null, because selectors never create members.
     */
    private fun applySelector(text: String, root: Node, op: FileOp): String? {
        // Selector keys are never deleted.
        if (op.isDelete) return text
        val value = op.value ?: return null
        if (op.key.contains('|')) {
            val entry = entry(root, op.key) ?: return null
            return writeEntry(text, entry, value)
        }
        val target = selectorPrim(root, op.key) ?: return null
        return TextLines.splice(text, target.start, target.end, encode(value, target))
    }

    private fun applyOne(text: String, op: FileOp): String? {
        // Blank text becomes "{}", so a first set creates an object; unparsable text is passed
        // unchanged to CfgFormat.
        val source = text.ifBlank { "{}" }
        val root = parse(source) ?: return CfgFormat.apply(text, listOf(op))
        if (isSelector(op.key)) return applySelector(source, root, op)
        if (op.isDelete) return delete(source, root, op.key)
        val value = op.value ?: return null
        // An existing scalar is replaced in place; a missing key is created.
        val existing = prims(root)[op.key] ?: return create(source, root, op.key, value)
        return TextLines.splice(source, existing.start, existing.end, encode(value, existing))
    }

    /**
     * Like selectorPath but without wildcards, matches or dotted match values; brackets must hold
     * integers.
     */
    private fun path(key: String): List<Seg>? {
        val segs = mutableListOf<Seg>()
        for (part in key.split(*charArrayOf())) {
            val bracket = part.indexOf('[')
            val name = if (bracket < 0) part else part.substring(0, bracket)
            when {
                name.isNotEmpty() -> segs += Seg.Name(name)
                bracket >= 0 -> Unit
                else -> return null
            }
            var rest = if (bracket < 0) "" else part.substring(bracket)
            while (rest.isNotEmpty()) {
                val close = rest.indexOf(']')
                if (!rest.startsWith("[") || close < 0) return null
                segs += Seg.Index(rest.substring(1, close).toIntOrNull() ?: return null)
                rest = rest.substring(close + 1)
            }
        }
        return segs.takeIf { it.isNotEmpty() }
    }

    // Append the missing leaf (and any missing plain objects above it) at the deepest
    // existing object.
    private fun create(text: String, root: Node, key: String, value: String): String? {
        // Walks down the existing nodes to the first missing member. Arrays are never created, so
        // everything after that member must be a name. For "a.b.c"=5 with only "a" present, new
        // becomes {"c": 5} and "b" is appended to a.
        val segs = path(key) ?: return null
        var node = root
        var index = 0
        while (index < segs.size) {
            node = when (val seg = segs[index]) {
                is Seg.Index -> (node as? Arr)?.items?.getOrNull(seg.index) ?: return null
                is Seg.Name -> {
                    val obj = node as? Obj ?: return null
                    val existing = obj.members.lastOrNull { it.name == seg.name }
                    if (existing != null) {
                        existing.value
                    } else {
                        val rest = segs.drop(index + 1)
                        if (rest.any { it !is Seg.Name }) return null
                        val new = buildString {
                            append(encode(value, null))
                            for (name in rest.reversed()) append("}").insert(0, "{${quote((name as Seg.Name).name)}: ")
                        }
                        val lastMember = obj.members.lastOrNull()
                            ?: return TextLines.splice(text, obj.start + 1, obj.start + 1, "${quote(seg.name)}: $new")
                        val prevValue = obj.members.getOrNull(obj.members.size - 2)
                        // startAt is just past the comma after the previous member, or past '{'.
                        // That lets leading copy the whitespace before the last name and between
                        // copy the colon and spacing. Adding "b"=2 to "{\n  \"a\": 1\n}" gives
                        // "{\n  \"a\": 1,\n  \"b\": 2\n}".
                        val startAt = (if (prevValue == null) obj.start else text.indexOf(',', prevValue.value.end)) + 1
                        val leading = text.substring(startAt, lastMember.nameStart)
                        val between = text.substring(lastMember.nameEnd, lastMember.value.start)
                        return TextLines.splice(
                            text, lastMember.value.end, lastMember.value.end,
                            ",$leading${quote(seg.name)}$between$new"
                        )
                    }
                }

                // Unreachable from path, but needed for an exhaustive when.
                Seg.AnyItem, Seg.AnyDepth, is Seg.Match -> return null
            }
            index++
        }
        // Reached only when every segment exists but the key names an object or array, which plain
        // sets cannot replace.
        return null
    }

    // Remove the target and at most one adjacent comma.
    private fun delete(text: String, root: Node, key: String): String {
        // Missing or invalid paths leave the text unchanged, and so do paths ending in an index,
        // which fall through to the end; only the last duplicate of a name is removed.
        val segs = path(key) ?: return text
        var node = root
        for ((index, seg) in segs.withIndex()) {
            node = when (seg) {
                is Seg.Index -> {
                    val arr = node as? Arr ?: return text
                    arr.items.getOrNull(seg.index) ?: return text
                }

                is Seg.Name -> {
                    val obj = node as? Obj ?: return text
                    val memberIndex = obj.members.indexOfLast { it.name == seg.name }
                    if (memberIndex < 0) return text
                    if (index < segs.size - 1) {
                        obj.members[memberIndex].value
                    } else {
                        val member = obj.members[memberIndex]
                        // For a sole member, everything between the braces is cleared: "{ \"a\": 1
                        // }" becomes "{}".
                        return when {
                            // A later member is cut from the end of the previous value, which
                            // takes its leading comma: {"a":1,"b":2} minus b gives {"a":1}.
                            memberIndex > 0 -> TextLines.splice(
                                text, obj.members[memberIndex - 1].value.end, member.value.end, ""
                            )
                            // The first of several members is cut up to the next name, which
                            // removes its trailing comma and whitespace.
                            obj.members.size > 1 -> TextLines.splice(
                                text, member.nameStart, obj.members[1].nameStart, ""
                            )
                            else -> TextLines.splice(text, obj.start + 1, obj.end - 1, "")
                        }
                    }
                }

                is Seg.AnyItem, Seg.AnyDepth, is Seg.Match -> return text
            }
        }
        return text
    }
}
