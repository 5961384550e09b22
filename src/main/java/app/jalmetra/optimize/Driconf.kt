package app.jalmetra.optimize

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Edits our own `<application>` section of a driconf file.
 *
 * Writes are text edits, not a parse-and-re-serialize, so everything outside our section comes
 * back unchanged.
 */
object Driconf {

  /** [priors] holds each written name's value before our edit, null for "wasn't there". */
  data class Merged(val text: String, val priors: List<Pair<String, String?>>)

  /**
   * The lookbehind skips self-closing `<application/>` tags, and the lazy match ends each section
   * at its first closing tag.
   */
  private val APPLICATION =
    Regex("<application\\b[^>]*(?<!/)>.*?</application\\s*>", RegexOption.DOT_MATCHES_ALL)
  // an option tag ends at the first '>'
  private val OPTION = Regex("<option\\b[^>]*>")
  private val BARE_DEVICE = Regex("<device\\s*>")
  private val DRICONF_END = Regex("</driconf\\s*>")

  fun merge(text: String, executable: String?, changes: List<Pair<String, String?>>): Merged {
    /**
     * A blank file gets a minimal skeleton so an insert has a `</driconf>` to place the section
     * before.
     */
    val current = text.ifBlank { "<driconf>\n</driconf>\n" }
    if (!DRICONF_END.containsMatchIn(current)) {
      throw FormatException("not a driconf file")
    }
    // Reject malformed input before editing it as text; the result is parsed again when it changed.
    parse(current)
    val ours = APPLICATION.findAll(current).firstOrNull { isOurs(it.value, executable) }
    val existing = LinkedHashMap<String, String>()
    ours?.let { section ->
      OPTION.findAll(section.value).forEach { tag ->
        val name = attr(tag.value, "name") ?: return@forEach
        val value = attr(tag.value, "value") ?: return@forEach
        existing[name] = value
      }
    }
    /**
     * Priors come from before any change is applied, with one entry per distinct name in
     * first-seen order.
     */
    val priors =
      changes
        .map { it.first }
        .distinct()
        .map { it to existing[it] }
    /**
     * Later changes to the same name override earlier ones, and a null value removes the option.
     */
    changes.forEach { (name, value) ->
      if (value == null) existing.remove(name) else existing[name] = value
    }
    val eol = ConfigFormats.eolOf(current)
    val next =
      when {
        // A section left with no options is removed entirely rather than written empty.
        ours != null && existing.isEmpty() -> removeElement(current, ours.range)
        ours != null ->
          current.replaceRange(ours.range, render(executable, existing, indentAt(current, ours.range.first), eol)).toString()
        // This returns the caller's text, not the blank-file skeleton, so removals alone never
        // turn a blank file into a skeleton.
        existing.isEmpty() -> text
        else -> insert(current, executable, existing, eol)
      }
    /**
     * Unchanged text was already parsed above, so it is not parsed again.
     */
    if (next != text) {
      parse(next)
    }
    return Merged(next, priors)
  }

  /** The options of our section for [executable], or null when there is no such section. */
  fun read(text: String, executable: String?): Map<String, String>? {
    val doc = parse(text)
    val application =
      applications(doc)
        .firstOrNull { element ->
          element.getAttribute("name") == "JalmeTra optimize" &&
            (if (element.hasAttribute("executable")) element.getAttribute("executable") else null) == executable
        } ?: return null
    val options = application.getElementsByTagName("option")
    val pairs = (0 until options.length)
      .mapNotNull { options.item(it) as? Element }
      .map { it.getAttribute("name") to it.getAttribute("value") }
    // When option names repeat, the later value wins.
    return pairs.toMap(LinkedHashMap())
  }

  /** The number of application sections in the file. */
  fun applicationCount(text: String): Int = applications(parse(text)).size

  private fun applications(doc: Document): List<Element> {
    val nodes = doc.getElementsByTagName("application")
    return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }
  }

  /** Parses [text] as XML, throwing [FormatException] when it isn't well-formed. */
  private fun parse(text: String): Document = try {
    DocumentBuilderFactory.newInstance().apply {
      isNamespaceAware = false
      // Keep external entities and DTDs out of parsing.
      isExpandEntityReferences = false
      for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities",
        "http://apache.org/xml/features/nonvalidating/load-external-dtd"
      )) {
        // A parser that doesn't support a feature throws, and that feature is then skipped.
        runCatching { setFeature(feature, false) }
      }
    }
      .newDocumentBuilder()
      .parse(InputSource(StringReader(text.removePrefix("\uFEFF"))))
  } catch (e: Exception) {
    throw FormatException("not valid driconf xml: ${e.message}")
  }

  /**
   * Adds our section into the first bare `<device>`, or else into a new `<device>` placed before
   * the last `</driconf>`.
   */
  private fun insert(text: String, executable: String?, options: Map<String, String>, eol: String): String {
    val bare = BARE_DEVICE.find(text)
    if (bare != null) {
      val childIndent = indentAt(text, bare.range.first) + "    "
      val after = bare.range.last + 1
      val insertion = eol + childIndent + render(executable, options, childIndent, eol)
      return text.substring(0, after) + insertion + text.substring(after)
    }
    val end = DRICONF_END.findAll(text).last()
    // With no earlier newline, lastIndexOf gives -1, so the line starts at 0.
    val lineStart = text.lastIndexOf('\n', end.range.first - 1) + 1
    val onOwnLine = text.substring(lineStart, end.range.first).isBlank()
    val insertAt = if (onOwnLine) lineStart else end.range.first
    val endIndent = if (onOwnLine) text.substring(lineStart, end.range.first) else ""
    val child = endIndent + "    "
    val grandchild = child + "    "
    // Start on a new line when the closer shares its line with other text.
    val ours = (if (onOwnLine) "" else eol) + child + "<device>" + eol +
        grandchild + render(executable, options, grandchild, eol) + eol +
        child + "</device>" + eol + if (onOwnLine) "" else endIndent
    return text.substring(0, insertAt) + ours + text.substring(insertAt)
  }

  private fun render(executable: String?, options: Map<String, String>, indent: String, eol: String): String =
    buildString {
      append("<application name=\"").append(escape("JalmeTra optimize")).append('"')
      executable?.let { append(" executable=\"").append(escape(it)).append('"') }
      // The opening tag takes no indent of its own, because callers place it.
      append('>')
      append(eol)
      options.forEach { (name, value) ->
        append(indent).append("    ")
        append("<option name=\"").append(escape(name))
        append("\" value=\"").append(escape(value)).append("\" />")
        append(eol)
      }
      append(indent).append("</application>")
    }

  /** Removes the element and, when it stands alone on its line, its indentation and line break. */
  private fun removeElement(text: String, range: IntRange): String {
    var start = range.first
    while (start > 0 && (text[start - 1] == ' ' || text[start - 1] == '\t')) start--
    var end = range.last + 1
    // The line break is only consumed when the element started its line, so text before it on the
    // same line keeps its break.
    if (start == 0 || text[start - 1] == '\n') {
      if (text.startsWith("\r\n", end)) end += 2 else if (text.startsWith("\n", end)) end += 1
    }
    return text.removeRange(start, end)
  }

  private fun indentAt(text: String, index: Int): String {
    val start = text.lastIndexOf('\n', index - 1) + 1
    val prefix = text.substring(start, index)
    // Text before the index that isn't whitespace yields no indent.
    return if (prefix.isBlank()) prefix else ""
  }

  private fun isOurs(element: String, executable: String?): Boolean {
    val tag = startTag(element)
    // attr returns null for a missing attribute, so a null executable matches only a section
    // without one.
    return attr(tag, "name") == "JalmeTra optimize" &&
        attr(tag, "executable") == executable
  }

  /** The opening tag, up to the first '>'. */
  private fun startTag(element: String): String =
    element.substring(0, element.indexOf('>') + 1)

  /** The unescaped value of attribute [name] in [tag], or null when it is absent. */
  private fun attr(tag: String, name: String): String? =
    Regex("""\s$name\s*=\s*(?:"([^"]*)"|'([^']*)')""").find(tag)?.let { (it.groups[1]?.value ?: it.groups[2]?.value)!!.unescape() }

  /**
   * `&amp;` is decoded last so that `&amp;lt;` becomes `&lt;`, not `<`.
   */
  private fun String.unescape(): String = replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

  /**
   * `&` is escaped first so the entities added afterwards are not escaped twice.
   */
  private fun escape(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;")
    .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
}
