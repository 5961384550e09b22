package app.jalmetra.ui.screen.support

import java.util.Locale

/**
 * Edits of a Wine registry hive file (user.reg, system.reg) as text, so that every line the edit
 * does not touch stays byte for byte. A key is a section: a header `[Software\\Game] <seconds>`,
 * usually a `#time=<filetime>` line, then its values, one a line: `"name"="text"`,
 * `"name"=dword:0000000a`, `"name"=hex:01,02` or `hex(n):...` (which may go on over lines that end
 * with a backslash), `"name"=str(2):"text"`, and `@=...` for the key's default value. Names,
 * texts and key paths escape backslashes and quotes with a backslash.
 *
 * A value's stored text (what follows `=`) is its raw form; [canonical] turns raw forms that
 * mean the same into one text, so they compare equal.
 */
object WineRegistryText {

    /** A value to write: [raw] is its stored text as [encodeValue] gives it; null deletes it. */
    data class Change(val name: String, val raw: String?)

    /** The raw lines a value had before a [merge], or null when it was absent. */
    data class Prior(val name: String, val lines: List<String>?)

    /**
     * The outcome of a [merge]: the new hive [text], whether the key's section was there already,
     * and one [Prior] per change, in the order of the changes.
     */
    data class Merged(val text: String, val sectionExisted: Boolean, val priors: List<Prior>)

    // One value in a section: its name ("" for the default value), the lines [start, end) it
    // takes, and its stored text with the continuation lines joined.
    private class Entry(val name: String, val start: Int, val end: Int, val raw: String)

    // Milliseconds between 1601-01-01 (the start of Windows file times) and 1970-01-01.
    private const val EPOCH_1601_MS = 11_644_473_600_000L

    // A backslash that ends a line of a hex value, with the line break and the indent after it.
    private val CONTINUATION = Regex("\\\\[ \\t]*\\r?\\n[ \\t]*")

    /**
     * The stored texts of the values [names] under [keyPath], keyed by the names as asked;
     * a value or key that is absent is left out. Names match without regard to case.
     */
    fun read(hiveText: String, keyPath: String, names: Collection<String>): Map<String, String> {
        val lines = hiveText.split("\n")
        val header = findSection(lines, keyPath)
        if (header < 0) return emptyMap()
        val entries = entries(lines, header)
        val result = LinkedHashMap<String, String>()
        for (name in names) {
            entries.firstOrNull { sameName(it.name, name) }?.let { result[name] = it.raw }
        }
        return result
    }

    /**
     * Writes [changes] under [keyPath], creating its section at the end of the hive when it is
     * missing. A changed value keeps its place; a new one goes after the section's last value.
     * A section that changed is stamped with [timestamp] (epoch milliseconds).
     */
    fun merge(hiveText: String, keyPath: String, changes: List<Change>, timestamp: Long): Merged {
        val lines = hiveText.split("\n").toMutableList()
        var header = findSection(lines, keyPath)
        val existed = header >= 0
        // Taken before any change, so a name that occurs twice records the hive's own value.
        val entries = if (existed) entries(lines, header) else emptyList()
        val priors = changes.map { change ->
            Prior(
                change.name,
                entries.firstOrNull { sameName(it.name, change.name) }
                    ?.let { lines.subList(it.start, it.end).toList() },
            )
        }
        if (!existed) {
            // Deleting values from a key that is not there leaves the hive as it is.
            if (changes.none { it.raw != null }) return Merged(hiveText, false, priors)
            header = appendSection(lines, keyPath, timestamp)
        }
        var changed = false
        for (change in changes) {
            val newLines = change.raw?.let { listOf(valueLine(change.name, it)) }
            if (setValue(lines, header, change.name, newLines)) changed = true
        }
        if (changed) stamp(lines, header, timestamp)
        return Merged(lines.joinToString("\n"), existed, priors)
    }

    /**
     * Undoes a [merge] under [keyPath]: each value in [priors] gets its prior lines back, or is
     * deleted when it had none. A section the merge created ([sectionExisted] false) is removed
     * once it holds no values; a section that stays and changed is stamped with [timestamp].
     */
    fun restore(
        hiveText: String,
        keyPath: String,
        sectionExisted: Boolean,
        priors: List<Prior>,
        timestamp: Long,
    ): String {
        val lines = hiveText.split("\n").toMutableList()
        var header = findSection(lines, keyPath)
        if (header < 0) {
            // The key went away since: only a key that was there before gets its values back.
            if (!sectionExisted || priors.none { it.lines != null }) return hiveText
            header = appendSection(lines, keyPath, timestamp)
        }
        var changed = false
        for (prior in priors) {
            if (setValue(lines, header, prior.name, prior.lines)) changed = true
        }
        if (!sectionExisted && entries(lines, header).isEmpty()) {
            // The blank line before the header goes with it, as appendSection added it.
            val from = if (header > 0 && lines[header - 1].isBlank()) header - 1 else header
            lines.subList(from, contentEnd(lines, header)).clear()
            return lines.joinToString("\n")
        }
        if (changed) stamp(lines, header, timestamp)
        return lines.joinToString("\n")
    }

    /**
     * One text for the stored forms that mean the same value: `sz:<text>` for a quoted string,
     * `str(n):<text>` for the typed strings, `dword:<unsigned decimal>` for a dword (and for a
     * `hex(4):` of exactly four bytes), and the hex forms as lower-case two-digit bytes without
     * spaces or line breaks. Anything else comes back trimmed.
     */
    fun canonical(raw: String): String {
        val text = raw.replace(CONTINUATION, "").trim()
        val colon = text.indexOf(':')
        val type = if (colon > 0) text.substring(0, colon).replace(" ", "").lowercase(Locale.ROOT) else ""
        return when {
            text.startsWith("\"") -> "sz:" + unescape(text, 1, '"')
            type.startsWith("str(") && text.startsWith("\"", colon + 1) ->
                "$type:" + unescape(text, colon + 2, '"')
            type == "dword" -> text.substring(colon + 1).trim().toLongOrNull(16)
                ?.takeIf { it in 0..0xffffffffL }?.let { "dword:$it" } ?: text
            type == "hex" || (type.startsWith("hex(") && type.endsWith(")")) -> {
                val bytes = text.substring(colon + 1).split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    .map { b -> b.toIntOrNull(16)?.takeIf { it in 0..0xff } ?: return text }
                if (type == "hex(4)" && bytes.size == 4) {
                    // A dword stored as bytes: least significant first.
                    "dword:" + bytes.foldIndexed(0L) { i, acc, b -> acc or (b.toLong() shl (8 * i)) }
                } else {
                    "$type:" + bytes.joinToString(",") { "%02x".format(it) }
                }
            }
            else -> text
        }
    }

    /**
     * The stored text of a value of [type] holding [data]: "string" (the text), "dword" (up to
     * eight hex digits), "qword" (up to sixteen hex digits, stored as eight bytes, least
     * significant first) or "binary_dword" (hex bytes in order, stored as a REG_DWORD of any
     * length). Malformed data or another type throws [IllegalArgumentException].
     */
    fun encodeValue(type: String, data: String): String = when (type) {
        "string" -> "\"" + escape(data, "\"") + "\""
        "dword" -> {
            val v = data.trim().toLong(16)
            require(v in 0..0xffffffffL) { "dword out of range: $data" }
            "dword:%08x".format(v)
        }
        "qword" -> {
            val v = java.lang.Long.parseUnsignedLong(data.trim(), 16)
            "hex(b):" + (0 until 8).joinToString(",") { "%02x".format((v ushr (8 * it)) and 0xffL) }
        }
        "binary_dword" -> {
            val hex = data.trim()
            require(hex.length % 2 == 0) { "odd number of hex digits: $data" }
            "hex(4):" + hex.chunked(2).joinToString(",") { "%02x".format(it.toInt(16)) }
        }
        else -> throw IllegalArgumentException("unsupported registry type $type")
    }

    // The default value is written "@"; asking for "" or "@" means it.
    private fun sameName(stored: String, wanted: String): Boolean =
        if (stored.isEmpty()) wanted.isEmpty() || wanted == "@" else stored.equals(wanted, ignoreCase = true)

    private fun valueLine(name: String, raw: String): String =
        (if (name.isEmpty() || name == "@") "@" else "\"" + escape(name, "\"") + "\"") + "=" + raw

    // The key path as compared: without leading or trailing backslashes, lower-case.
    private fun keyOf(path: String): String = path.trim().trim('\\').lowercase(Locale.ROOT)

    private fun findSection(lines: List<String>, keyPath: String): Int {
        val wanted = keyOf(keyPath)
        return lines.indices.firstOrNull { i ->
            val line = lines[i]
            line.startsWith("[") && headerEnd(line) > 0 && keyOf(unescape(line, 1, ']')) == wanted
        } ?: -1
    }

    // The index of the header's closing bracket: the first one that is not escaped.
    private fun headerEnd(line: String): Int {
        var i = 1
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i++
                ']' -> return i
            }
            i++
        }
        return -1
    }

    // The index after the section's last line: the next header or the end of the hive.
    private fun sectionEnd(lines: List<String>, header: Int): Int {
        var i = header + 1
        while (i < lines.size && !lines[i].startsWith("[")) i++
        return i
    }

    // The index after the section's last line that is not blank; the blank lines after it part
    // the section from the next one.
    private fun contentEnd(lines: List<String>, header: Int): Int {
        var end = sectionEnd(lines, header)
        while (end > header + 1 && lines[end - 1].isBlank()) end--
        return end
    }

    private fun entries(lines: List<String>, header: Int): List<Entry> {
        val end = sectionEnd(lines, header)
        val result = mutableListOf<Entry>()
        var i = header + 1
        while (i < end) {
            val line = lines[i]
            val eq = when {
                line.startsWith("@=") -> 1
                line.startsWith("\"") -> nameEnd(line).takeIf { it > 0 && line.startsWith("=", it + 1) }?.plus(1)
                else -> null
            }
            if (eq == null) {
                i++
                continue
            }
            val name = if (line.startsWith("@")) "" else unescape(line, 1, '"')
            val hex = line.startsWith("hex", eq + 1)
            // Only hex data goes on over lines that end with a backslash.
            var last = i
            while (hex && last + 1 < end && lines[last].trimEnd().endsWith("\\")) last++
            val raw = lines.subList(i, last + 1).joinToString("\n").substring(eq + 1)
                .replace(CONTINUATION, "").trimEnd()
            result += Entry(name, i, last + 1, raw)
            i = last + 1
        }
        return result
    }

    // The index of the quote that closes a value's name.
    private fun nameEnd(line: String): Int {
        var i = 1
        while (i < line.length) {
            when (line[i]) {
                '\\' -> i++
                '"' -> return i
            }
            i++
        }
        return -1
    }

    // Puts [newLines] in the place of the value [name] (or after the section's last value when it
    // is absent), or deletes the value when [newLines] is null. True when the lines changed.
    private fun setValue(lines: MutableList<String>, header: Int, name: String, newLines: List<String>?): Boolean {
        val entry = entries(lines, header).firstOrNull { sameName(it.name, name) }
        if (entry == null) {
            if (newLines == null) return false
            lines.addAll(contentEnd(lines, header), newLines)
            return true
        }
        val old = lines.subList(entry.start, entry.end)
        if (old == newLines) return false
        old.clear()
        newLines?.let { lines.addAll(entry.start, it) }
        return true
    }

    // Adds an empty section for [keyPath] at the end of the hive, after a blank line, and returns
    // the index of its header.
    private fun appendSection(lines: MutableList<String>, keyPath: String, timestamp: Long): Int {
        val section = listOf(
            "",
            "[" + escape(keyPath.trim().trim('\\'), "[]") + "] " + timestamp / 1000,
            "#time=" + fileTime(timestamp),
        )
        // The hive's final line break stays last.
        if (lines.last().isEmpty()) lines.addAll(lines.size - 1, section) else lines.addAll(section + "")
        return lines.size - 3
    }

    // Sets the header's seconds and the #time line (when the section has one) to [timestamp].
    private fun stamp(lines: MutableList<String>, header: Int, timestamp: Long) {
        val line = lines[header]
        lines[header] = line.substring(0, headerEnd(line) + 1) + " " + timestamp / 1000
        if (header + 1 < lines.size && lines[header + 1].startsWith("#time=")) {
            lines[header + 1] = "#time=" + fileTime(timestamp)
        }
    }

    // Windows file time: 100-nanosecond ticks since 1601, in hex.
    private fun fileTime(timestamp: Long): String = java.lang.Long.toHexString((timestamp + EPOCH_1601_MS) * 10_000)

    // Escapes as the hive writes text: a backslash before '\' and each of [special], C escapes or
    // octal for control characters, and \xNNNN above ASCII.
    private fun escape(text: String, special: String): String = buildString {
        for (c in text) {
            when {
                c.code > 127 -> append("\\x%04x".format(c.code))
                c.code < 32 -> when (c.code) {
                    7 -> append("\\a")
                    8 -> append("\\b")
                    9 -> append("\\t")
                    10 -> append("\\n")
                    11 -> append("\\v")
                    12 -> append("\\f")
                    13 -> append("\\r")
                    27 -> append("\\e")
                    else -> append("\\%03o".format(c.code))
                }
                c == '\\' || c in special -> append('\\').append(c)
                else -> append(c)
            }
        }
    }

    // Reads escaped text from [from] up to the first unescaped [stop] (or the end).
    private fun unescape(text: String, from: Int, stop: Char): String = buildString {
        var i = from
        while (i < text.length) {
            val c = text[i++]
            if (c == stop) break
            if (c != '\\' || i >= text.length) {
                append(c)
                continue
            }
            val e = text[i++]
            when (e) {
                'a' -> append('\u0007')
                'b' -> append('\b')
                'e' -> append('\u001b')
                'f' -> append('\u000c')
                'n' -> append('\n')
                'r' -> append('\r')
                't' -> append('\t')
                'v' -> append('\u000b')
                'x' -> {
                    var n = 0
                    var digits = 0
                    while (digits < 4 && i < text.length && Character.digit(text[i], 16) >= 0) {
                        n = n * 16 + Character.digit(text[i++], 16)
                        digits++
                    }
                    if (digits == 0) append('x') else append(n.toChar())
                }
                in '0'..'7' -> {
                    var n = e - '0'
                    var digits = 1
                    while (digits < 3 && i < text.length && text[i] in '0'..'7') {
                        n = n * 8 + (text[i++] - '0')
                        digits++
                    }
                    append(n.toChar())
                }
                else -> append(e)
            }
        }
    }
}
