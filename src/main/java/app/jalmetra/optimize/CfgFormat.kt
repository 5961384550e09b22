package app.jalmetra.optimize

/**
 * Line-oriented config text: `set`-style commands, bare `name value` pairs, `-flag value` launch
 * options, `bind` lines, KeyValues (`"key" "value"`, `"block"` … `{ ... }`), and config braces
 * (`key = { ... }`).
 */
object CfgFormat : ConfigFormat {

  /**
   * Flattens parse results to key → value, so keys carry block prefixes and any #N duplicate
   * suffixes.
   */
  override fun entries(text: String): Map<String, String> =
    parse(text).entries.mapValues { it.value.value }

  /**
   * Order matters because the first matching pattern wins. set-style commands are tried before the
   * generic `=` form, and the bare `setting value` form comes last.
   */
  private val KV = listOf(
    // `seta`/`set`/`setf`/`seti`/`setb`, `uset`, `sv`/`cvaradd` name value. Quotes optional.
    unicodeRegex("""(?i)^(?:seta|set|uset|cvaradd|sv|setb|seti|setf)\s+"?([^\s"=]+)"?\s+"?(.*?)"?\s*;?$"""),
    unicodeRegex("""^\+([^\s"]+)\s+"?(.*?)"?$"""),                        // +name value
    unicodeRegex("""^"([^"]+)"\s*:\s*(.*?)\s*,?$"""),              // "key": value  (JSON)
    unicodeRegex("""^([^=\s"<>{}][^=<>{}]*?)\s*=\s*(.*?)\s*[,;]?$"""),  // Name=Value / Key = Value
    unicodeRegex("""^"([^"]+)"\s+"(.*)"$"""),                      // KeyValues  "key"  "value"
    unicodeRegex("""^([A-Za-z_]\w*)\s*\((.*)\)\s*;?$"""),          // Command(value)   e.g. HealthScale(80)
    unicodeRegex("""^([A-Za-z_][\w.\-\[\]/:@]*)\s+"(.*)"\s*;?$"""), // setting "value"   (bare key, quoted value)
    unicodeRegex("""^([A-Za-z_][\w.\-\[\]/:@]*)\s+([^\s"{}=]+)\s*;?$"""), // setting value (bare)
  )

  // strip a trailing `// comment` / `-- comment` (outside quotes) so binds/asserts keep clean values.
  private fun stripComment(text: String, start: Int, lineEnd: Int): Int {
    var end = lineEnd
    // Each marker needs leading whitespace, so `a//b` inside a value is kept. `end` only shrinks,
    // so the earliest cut across all markers wins.
    for (c in listOf(" //", "\t//", " --", "\t--")) {
      val i = text.substring(start, end).indexOf(c)
      if (i > 0) {
        val cutAt = start + i
        // An even quote count before the marker means it sits outside any quoted string.
        if (text.substring(start, cutAt).count { it == '"' } % 2 == 0) {
          val t = TextLines.trimmed(text, start, cutAt)
          if (t.isEmpty()) { end = start; continue }   // only whitespace before the comment
          end = t.last + 1
        }
      }
    }
    return end
  }

  internal fun parse(text: String): Doc {
    val lines = TextLines.of(text)
    var entries = LinkedHashMap<String, Slot>()
    var unnamed = 0
    var pendingBlock: String? = null            // block name saved until we see its `{`
    var blocks = false                          // saw any block (braces)
    val blocksStack = ArrayList<String>()
    // key = enclosing block names + `base`; on collision each extra key gets an occurrence suffix (#N)
    fun putEntry(map: LinkedHashMap<String, Slot>, base: String, slot: Slot) {
      val prefix = blocksStack.filter { it.isNotEmpty() }
      val parts = prefix + base
      val joined = parts.joinToString(".")
      var baseFull = joined
      // The first occurrence keeps the plain key. Later ones get `key#2`, `key#3` and so on, so
      // every duplicate line stays addressable.
      if (map.containsKey(baseFull)) {
        var n = 2
        while (map.containsKey("$baseFull#$n")) n++
        baseFull = "$baseFull#$n"
      }
      map[baseFull] = slot
    }
    var i = 0
    while (i < lines.size) {
      val ln = lines[i++]
      var r = TextLines.trimmed(text, ln.start, ln.end)
      if (r.isEmpty()) continue
      var s = text.substring(r.first, r.last + 1)
      if (s.startsWith("//") || s.startsWith("--") || s.startsWith(";") || s.startsWith("#")) continue
      if (s.startsWith("!") && DECLARATION.containsMatchIn(s)) continue
      // strip a trailing `// comment` / `-- comment` (outside quotes) so binds/asserts keep clean values
      r = r.first until stripComment(text, r.first, r.last + 1)
      s = text.substring(r.first, r.last + 1)
      // a lone `{` / `[` opens a block named by the pending name, or an anonymous one
      if (s == "{" || s == "[" || s.trimEnd(',') == "{" || s.trimEnd(',') == "[") {
        // An opening brace before any entry or block gets the name "", which putEntry drops, so
        // top-level `{ ... }` adds no key prefix. Later anonymous blocks are named `_<entry
        // count>`.
        val name = pendingBlock ?: if (entries.isNotEmpty() || blocksStack.isNotEmpty()) "_${entries.size}" else ""
        pendingBlock = null
        blocksStack.add(name)
        blocks = true
        continue
      }
      // A closer with nothing open is ignored, not treated as an error.
      if (s.trimEnd(',', ';') in CLOSERS) { if (blocksStack.isNotEmpty()) blocksStack.removeAt(blocksStack.size - 1); continue }
      // `name {` / `name: {` / `"name" {` — block, not an assignment.
      val named = OPEN_NAMED.find(s)
      if (named != null) {
        val rawName = named.groups[1]?.value ?: named.groupValues[2]
        blocksStack.add(rawName)
        blocks = true
        continue
      }
      // `name` alone on a line = pending block name; `{`/`[` follows on its own line
      val pending = PENDING.find(s)?.takeIf { !BARE.containsMatchIn(s) || s.startsWith("\"") }
      if (pending != null) {
        pendingBlock = pending.groups[1]?.value ?: pending.groups[2]?.value ?: pending.groupValues[3]; continue
      }
      // -flag value  /  bare -flag  (launch opts: -novid, -width 1024).
      if (s.startsWith("-") && FLAG.containsMatchIn(s)) {
        val toks = Regex("\\S+").findAll(s).toList()
        var k = 0
        while (k < toks.size) {
          val t = toks[k]
          // `-width 1024` gives key `-width` with value `1024`. A flag followed by another flag,
          // or at the end of the line, becomes a read-only `present` entry with an empty value
          // range.
          if (t.value.startsWith("-") && k + 1 < toks.size && !toks[k + 1].value.startsWith("-")) {
            val v = toks[k + 1]
            // Match ranges are relative to `s`, which begins at `r.first`, so adding `r.first`
            // yields offsets into the whole text.
            putEntry(entries, t.value, Slot(v.value, i - 1, r.first + v.range.first, r.first + v.range.last + 1, r.first + t.range.first, r.first + t.range.last + 1, r.last + 1, true)); k += 2
          } else { putEntry(entries, t.value, Slot("present", i - 1, 0, 0, r.first + t.range.first, r.first + t.range.last + 1, r.last + 1, false)); k++ }
        }
        continue
      }
      // bind "key" "action": stored as `bind key` with the action as value
      val m = BIND.find(s)
      if (m != null) {
        val value = m.groups[3]!!.range
        val valueSlot = m.groups[2]!!.range
        putEntry(entries, "bind ${m.groupValues[2]}", Slot(m.groupValues[3], i - 1, r.first + value.first, r.first + value.last + 1, r.first + valueSlot.first, r.first + valueSlot.last + 1, r.last + 1, true))
        continue
      }
      var matched = false
      for (re in KV) {
        val m = re.find(s) ?: continue
        val c = shrink(s, m.groups[1]!!.range)
        if (c.isEmpty()) continue
        var v = shrink(s, m.groups[2]!!.range)
        // an empty value becomes an empty range at its start
        if (v.isEmpty()) { val p = m.groups[2]!!.range.first; v = p until p }
        // Unwraps only when the value holds exactly two quotes, so `"a" "b"` is left intact.
        if (s.substring(v.first, v.last + 1).length >= 2 && s.substring(v.first, v.last + 1).startsWith("\"") && s.substring(v.first, v.last + 1).endsWith("\"") && s.substring(v.first, v.last + 1).count { it == '"' } == 2) v = (v.first + 1) until v.last // kv value in quotes, e.g. Key = "3" / set "x" "3"
        if (s.substring(v.first, v.last + 1).endsWith(",")) { var vm = shrink(s, v.first until v.last); if (vm.isEmpty()) vm = v.first until v.first; v = vm }   // drop a trailing comma
        if (s.substring(v.first, v.last + 1).length > 1 && s.substring(v.first, v.last + 1).startsWith("\"") && s.substring(v.first, v.last + 1).endsWith("\"") && s.substring(v.first, v.last + 1).count { it == '"' } == 2) v = (v.first + 1) until v.last  // quoted value -> unwrap the quotes
        // strip the key's enclosing quotes by narrowing the range
        var ks = c.first; var ke = c.last + 1
        while (ks < ke && s[ks] == '"') ks++
        while (ke > ks && s[ke - 1] == '"') ke--
        val bare = s.substring(ks, ke)
        putEntry(entries, bare, Slot(s.substring(v.first, v.last + 1), i - 1, r.first + v.first, r.first + v.last + 1, r.first + ks, r.first + ke, r.last + 1, true))
        matched = true; break
      }
      if (!matched) {
        // Unmatched lines keep their text under `_line_N` with an empty key range. They are never
        // writable.
        putEntry(entries, "_line_$unnamed", Slot(value = s, line = i - 1, start = r.first, end = r.last + 1, keyStart = r.first, keyEnd = r.first, lineEnd = r.last + 1, writable = false)); unnamed++
      }
    }
    // blocks carrying a `setting` entry are renamed to that setting's value
    val settings = LinkedHashMap<String, String>()
    for ((key, slot) in entries) {
      // For example, `video.res.setting = "1080p"` plus `video.res.variant = "x"` and
      // `video.res.scale = 2` become `video.1080p` and `video.1080p.scale`. The `.setting` entry
      // itself is dropped.
      if (key.endsWith(".setting")) settings[key.removeSuffix(".setting")] = slot.value
    }
    if (settings.isNotEmpty()) {
      val renamed = LinkedHashMap<String, Slot>()
      for ((key, slot) in entries) {
        val parent = if (key.contains('.')) key.substringBeforeLast('.') else null
        if (parent != null && settings.containsKey(parent)) {
          if (!key.endsWith(".setting")) {
            val grand = if (parent.contains('.')) parent.substringBeforeLast('.') else ""
            var newKey = (if (grand.isNotEmpty()) "$grand." else "") + settings[parent]
            if (!key.substringAfterLast('.').startsWith("variant")) {
              newKey = newKey + "." + key.substringAfterLast('.')
            }
            renamed[newKey] = slot
          }
          continue
        }
        renamed[key] = slot
      }
      // drop `[n].` index segments where that doesn't collide with another key
      entries = LinkedHashMap()
      for ((key, slot) in renamed) {
        // `a.[2].b` becomes `a.b` only when no other key already uses `a.b`.
        val flat = INDEXED.replace(key, "$1")
        entries[if (!renamed.containsKey(flat) && !entries.containsKey(flat)) flat else key] = slot
      }
    }
    // Documents with renamed setting blocks also count as block-structured, so create refuses to
    // append to them.
    return Doc(lines, entries, blocks = blocks || settings.isNotEmpty())
  }
  // `name {` / `name = {` block opener
  private val OPEN_NAMED = unicodeRegex("""^(?:"([^"]+)"|\[?"?([^\s"=:{}\[\]]+)"?]?)\s*[:=]?\s*\{$""")
  private val PENDING = unicodeRegex("""^(?:"([^"]+)"|(\[[^\]]+])|([A-Za-z_]\w*))\s*[:=]?\s*$""") // name alone on a line → block follows
  private val BARE = unicodeRegex("""^[A-Za-z_]\w*$""")                              // bare word (skip for pending — not a block name)
  private val FLAG = unicodeRegex("""^-\w""")                                       // a launch flag/value token
  private val DECLARATION = unicodeRegex("""^!\w+\(""")
  private val BIND = unicodeRegex("""^(bind)\s+"?([^"\s]+)"?\s+"?(.*?)"?$""") // bind key action
  private val INDEXED = Regex("""(^|\.)\[\d+]\.""")
  private val CLOSERS = setOf("}", "]", "})", "];", "},") // block closers (with comma/semicolon variants)
  private val SECTION_LINE = Regex("(?m)^[ \t]*\\[[^\\]\r\n]+][ \t]*\r?$")

  /**
   * Falls back to the requested key when nothing matches, so callers always get a key.
   */
  override fun entryKey(text: String, op: FileOp): String = locate(parse(text), op.key)?.first ?: op.key

  override fun read(text: String, op: FileOp): String? {
    val doc = parse(text)
    return locate(doc, op.key)?.second?.value
  }

  // appends a new entry after the last non-blank line, copying the layout of the first writable entry
  private fun create(text: String, doc: Doc, key: String, value: String): String? {
    // Appending only works for flat documents and plain keys. Binds, flags, unnamed lines and #N
    // duplicates have no layout to copy.
    if (doc.blocks || SECTION_LINE.containsMatchIn(text) || key.startsWith("_line_") || key.startsWith("bind ") ||
      key.startsWith("-") || Regex("#\\d+$").containsMatchIn(key)) return null
    // The sample must have its value after its key, so slicing prefix/key/separator/value/suffix
    // stays in order. For `set a "1"` this yields `set <key> "<value>"`.
    val sample = doc.entries.values.firstOrNull { it.writable && it.start >= it.keyEnd }
    val line = if (sample == null) {
      "$key \"$value\""
    } else {
      text.substring(doc.lines[sample.line].start, sample.keyStart) + key +
        text.substring(sample.keyEnd, sample.start) + value + text.substring(sample.end, sample.lineEnd)
    }
    val last = (doc.lines.size - 1 downTo 0).firstOrNull {
      val l = doc.lines[it]
      !text.substring(l.start, l.end).isBlank()
    }
    if (last != null) {
      val end = doc.lines[last].end
      return TextLines.splice(text, end, end, ConfigFormats.eolOf(text) + line)
    }
    // When the text is blank, the new line goes in front of it.
    return if (text.isNotEmpty()) line + ConfigFormats.eolOf(text) + text else line
  }

  private fun applyOne(text: String, op: FileOp): String? {
    if (op.key.startsWith("_line_")) return null   // unnamed entry (no parseable identity): never writable
    val doc = parse(text)
    val found = locate(doc, op.key)
    if (op.isDelete) {
      // Deleting a missing key returns the text unchanged, which counts as success.
      found?.let { (_, s) -> return TextLines.removeLine(text, doc.lines, s.line) }
      return text
    }
    val v = op.value ?: return null
    // A line break in the value would split the statement across lines.
    if (v.contains('\n') || v.contains('\r')) return null
    if (found != null) {
      val s = found.second
      if (!s.writable) return null
      // a quote inside an already quoted value would break the line
      if (s.start > 0 && text[s.start - 1] == '"' && s.end < text.length && text[s.end] == '"' && v.contains('"')) return null
      return TextLines.splice(text, s.start, s.end, v)
    }
    return create(text, doc, op.key, v)
  }
  /**
   * Each op reparses the text produced by the previous one. A rejected op (null) leaves the text
   * as it was and the fold moves on.
   */
  override fun apply(text: String, ops: List<FileOp>): String = ops.fold(text) { t, op -> applyOne(t, op) ?: t }

  // exact key first, otherwise the only key ending in `.key`
  private fun locate(doc: Doc, key: String): Pair<String, Slot>? {
    doc.entries[key]?.let { return key to it }
    // A suffix match is used only when exactly one key fits. Ambiguous keys resolve to nothing.
    return doc.entries.entries.filter { it.key.endsWith(".$key") }.singleOrNull()?.let { it.key to it.value }
  }

  private fun shrink(str: String, r: IntRange): IntRange {
    val s = TextLines.trimmed(str, r.first, r.last + 1)
    return s
  }

  class Slot(
    val value: String,
    val line: Int,              // index in Doc.lines
    val start: Int,             // value range, original-text offsets
    val end: Int,
    val keyStart: Int,          // the key token range, original-text offsets
    val keyEnd: Int,
    val lineEnd: Int,           // end of the statement, before any trailing comment
    val writable: Boolean,      // false for bare flags and unnamed lines
  )

  class Doc(val lines: List<Line>, val entries: LinkedHashMap<String, Slot>, val blocks: Boolean)
}
