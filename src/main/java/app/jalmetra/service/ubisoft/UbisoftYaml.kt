/*
 * Turns indented YAML-style text into nested LinkedHashMap, List, String and null values. parse
 * strips blank lines and "---" lines and records each line's indent, then hands the list to a
 * Parser that walks it with a cursor. block chooses sequence or mapping by whether the next line
 * is a "- " item, and both recurse through block for deeper indents. Scalars stay strings, with no
 * number or boolean conversion.
 */
package app.jalmetra.service.ubisoft

/**
 * Minimal parser for a small YAML subset: block mappings, block sequences,
 * literal blocks and plain/quoted scalars.
 */
internal object UbisoftYaml {

    fun parse(yaml: String): Any? {
        // Tabs become two spaces before indents are measured, so one tab counts as indent 2.
        val lines = yaml.replace("\t", "  ").split('\n').mapNotNull { raw ->
            val content = raw.trimEnd('\r', ' ')
            val trimmed = content.trimStart(' ')
            if (trimmed.isEmpty() || trimmed == "---") null
            else Line(indent = content.length - trimmed.length, text = trimmed)
        }
        if (lines.isEmpty()) return null
        val parser = Parser(lines)
        return parser.block(parser.peek()?.indent ?: 0)
    }

    private class Line(val indent: Int, val text: String)

    private class Parser(private val lines: List<Line>) {
        private var pos = 0
        private var pending: Line? = null

        fun peek(): Line? {
            // Comment lines are skipped everywhere except inside literal blocks.
            while (pending == null && lines.getOrNull(pos)?.text?.startsWith("#") == true) pos++
            return pending ?: lines.getOrNull(pos)
        }
        /**
         * A pending line is returned before the cursor advances, so a line that sequence creates
         * is read before any real line.
         */
        fun next(): Line = pending?.also { pending = null } ?: lines[pos++]

        fun block(indent: Int): Any? {
            val line = peek() ?: return null
            return if (isItem(line.text)) sequence(line.indent) else mapping(indent)
        }

        fun mapping(indent: Int): Map<String, Any?> {
            val map = linkedMapOf<String, Any?>()
            while (true) {
                val line = peek() ?: break
                // A line at any other indent ends the mapping and control returns to the caller,
                // which checks it against its own indent.
                if (line.indent != indent || isItem(line.text)) break
                next()
                val colon = keyColon(line.text)
                // Lines with no key colon are dropped.
                if (colon < 0) continue
                val key = unquote(line.text.substring(0, colon).trim())
                val rest = line.text.substring(colon + 1).trim()
                map[key] = when {
                    // Literal indicators like "|-" or ">" only trigger capture; the following
                    // deeper lines are joined with newlines, each without its leading spaces.
                    rest.isNotEmpty() -> if (rest.startsWith("|") || rest.startsWith(">")) literal(indent) else scalar(rest)
                    else -> {
                        val deeper = peek()
                        when {
                            deeper == null -> null
                            deeper.indent > indent -> block(deeper.indent)
                            // Handles a list written at the key's own indent, e.g. "tags:" then "-
                            // a" gives tags = ["a"].
                            deeper.indent == indent && isItem(deeper.text) -> sequence(indent)
                            else -> null
                        }
                    }
                }
            }
            return map
        }

        fun sequence(indent: Int): List<Any?> {
            val list = mutableListOf<Any?>()
            while (true) {
                val line = peek() ?: break
                if (line.indent != indent || !isItem(line.text)) break
                next()
                val afterDash = line.text.substring(1).trimStart(' ')
                // Example: "-   name: x" at indent 2 gives afterDash "name: x" and valueIndent 2 +
                // 4 = 6, so a later "kind: y" at indent 6 joins the same map.
                val valueIndent = line.indent + (line.text.length - afterDash.length)
                val value: Any? = when {
                    afterDash.isEmpty() -> peek()?.let { if (it.indent > indent) block(it.indent) else null }
                    !isItem(afterDash) && keyColon(afterDash) < 0 -> scalar(afterDash)
                    else -> {
                        // The text after the dash is read again as a line at valueIndent, so "-
                        // key: v" starts a nested mapping.
                        pending = Line(valueIndent, afterDash)
                        block(valueIndent)
                    }
                }
                list.add(value)
            }
            return list
        }

        fun literal(indent: Int): String {
            val out = mutableListOf<String>()
            while (true) {
                // Reads lines directly rather than through peek, so "#" lines inside the block are
                // kept as text.
                val line = lines.getOrNull(pos) ?: break
                if (line.indent <= indent) break
                out.add(next().text)
            }
            return out.joinToString("\n")
        }
    }

    private fun isItem(text: String) = text == "-" || text.startsWith("- ")

    /** Index of the `:` that separates a mapping key, ignoring colons inside quoted keys. */
    private fun keyColon(text: String): Int {
        // The zero char means no quote is open.
        var quote = 0.toChar()
        for (i in text.indices) {
            val c = text[i]
            when {
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar()
                // Quoting counts only when the key starts with a quote mark.
                i == 0 && (c == '"' || c == '\'') -> quote = c
                // The colon must be followed by a space or end the text, so "a:b" is not split.
                c == ':' && (i + 1 == text.length || text[i + 1] == ' ') -> return i
            }
        }
        return -1
    }

    /**
     * Only the exact forms "{}" and "[]" become empty collections; a " #" comment is cut only from
     * unquoted text.
     */
    private fun scalar(text: String): Any? = when (text) {
        "~", "null" -> null
        "{}" -> emptyMap<String, Any?>()
        "[]" -> emptyList<Any?>()
        else -> unquote(
            if (text.startsWith("\"") || text.startsWith("'")) text
            else text.substringBefore(" #").trimEnd(),
        )
    }

    /**
     * Double-quoted text unescapes only \" and \\; single-quoted text turns '' into '.
     */
    private fun unquote(text: String): String = when {
        text.length >= 2 && text.startsWith("\"") && text.endsWith("\"") ->
            text.substring(1, text.length - 1).replace("\\\"", "\"").replace("\\\\", "\\")
        text.length >= 2 && text.startsWith("'") && text.endsWith("'") ->
            text.substring(1, text.length - 1).replace("''", "'")
        else -> text
    }
}
