/*
 * Finds an EA install's `__Installer/installerdata.xml`, decodes its bytes and pulls the version,
 * launchers, touchup step, content IDs and title out of it with regexes into an `EaInstallerData`.
 * `read` chains `file` (a case-insensitive path lookup) into `parse`, which first runs `decode`
 * and then picks the DiP or pre-DiP layout by whether a `DiPManifest` tag is present. Both parsers
 * share the private `element` and `unescape` helpers. `installRefusal`, `relativePath` and
 * `touchupArguments` are separate helpers that callers apply to a parsed result.
 */
package app.jalmetra.service.ea

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * The `__Installer/installerdata.xml` of an EA install: the game's launcher(s), its content IDs,
 * and its touchup step, all in one file. It is parsed with regexes rather than an XML parser.
 */
data class EaInstallerData(
    /** `<gameVersion version="…">`; null when absent or blank. */
    val version: String?,
    /** `<runtime><launcher>`s in file order. */
    val launchers: List<Launcher>,
    /** The touchup `filePath`, without leading slashes. */
    val touchupPath: String?,
    /** The touchup command line, with placeholders unexpanded. */
    val touchupParameters: String?,
    val contentIds: List<String>,
    val gameTitle: String?,
) {
    /**
     * `path` is the trimmed `filePath` text as written; `trial` is true only for `true` (any case)
     * or `1`; a missing `parameters` element becomes an empty string.
     */
    data class Launcher(val path: String, val trial: Boolean, val parameters: String)

    /** The path of the first launcher that is not a trial one. */
    val executable: String? get() = launchers.firstOrNull { !it.trial }?.path

    companion object {
        /**
         * DOT_MATCHES_ALL lets a section body span lines; each section regex is lazy, so it stops
         * at the first matching close tag.
         */
        private val OPTIONS = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

        /**
         * `installRefusal` never returns either of these codes; it returns only `no_executable` or
         * null.
         */
        val RETIRED_REFUSALS = listOf("pre_dip", "no_installer_data")

        /**
         * The trailing `[\s>/]` keeps longer tag names that merely start with `DiPManifest` from
         * selecting the DiP layout.
         */
        private val DIP_ROOT = Regex("<DiPManifest[\\s>/]", RegexOption.IGNORE_CASE)
        /**
         * The `\1` backreference makes the closing quote match the opening one, so `version='a"b'`
         * keeps the inner double quote in group 2.
         */
        private val GAME_VERSION = Regex("<gameVersion\\b[^>]*?\\bversion\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
        private val RUNTIME = Regex("<runtime\\b[^>]*>(.*?)</runtime\\s*>", OPTIONS)
        private val LAUNCHER = Regex("<launcher\\b[^>]*>(.*?)</launcher\\s*>", OPTIONS)
        private val TOUCHUP = Regex("<touchup\\b[^>]*>(.*?)</touchup\\s*>", OPTIONS)
        /** The first begin tag; its attributes carry the pre-DiP game version. */
        private val ROOT = Regex("<(?![?!])[^\\s/>]+([^>]*)>")
        /**
         * This is applied only to the attribute text of the root tag, so a `gameVersion` attribute
         * elsewhere in the file is ignored.
         */
        private val ROOT_GAME_VERSION = Regex("\\bgameVersion\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
        private val EXECUTABLE = Regex("<executable\\b[^>]*>(.*?)</executable\\s*>", OPTIONS)
        /**
         * This is case-sensitive, and the ID may not contain whitespace or `<`; any whitespace
         * around it is dropped.
         */
        private val CONTENT_ID = Regex("<contentID>\\s*([^<\\s]+)\\s*</contentID>")
        /**
         * `[^<]+` matches across newlines, but a title that contains `<` (a CDATA title, say) does
         * not match, which leaves `gameTitle` null.
         */
        private val GAME_TITLE = Regex("<gameTitle[^>]*>([^<]+)</gameTitle>")
        private val CDATA = Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL)
        /**
         * Only the five named XML entities and numeric references are decoded; any other `&name;`
         * is left as written.
         */
        private val ENTITY = Regex("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);")

        /** Where the descriptor lives, relative to the install dir. */
        private const val RELATIVE_PATH = "__Installer/installerdata.xml"

        /**
         * The result is null when the file cannot be found or when `parse` rejects its contents.
         */
        fun read(installDir: File): EaInstallerData? = file(installDir)?.readBytes()?.let(::parse)

        /**
         * Resolves the descriptor case-insensitively, one path segment at a time.
         */
        fun file(installDir: File): File? {
            var node = installDir
            for (segment in RELATIVE_PATH.split('/')) {
                // `listFiles` returns null for a non-directory, which ends the lookup with null.
                // For example, `__installer/InstallerData.xml` still resolves.
                node = node.listFiles()?.firstOrNull { it.name.equals(segment, ignoreCase = true) } ?: return null
            }
            // This rejects a directory that happens to carry the descriptor's name.
            return node.takeIf { it.isFile }
        }

        fun parse(bytes: ByteArray): EaInstallerData? {
            val text = decode(bytes) ?: return null
            // Without a `DiPManifest` root the text goes to the pre-DiP parser, which may still
            // return null.
            if (!DIP_ROOT.containsMatchIn(text)) return parsePreDip(text)
            return EaInstallerData(
                version = GAME_VERSION.find(text)?.groupValues?.get(2)?.unescape()?.trim()?.takeIf { it.isNotEmpty() },
                launchers = RUNTIME.find(text)?.groupValues?.get(1).orEmpty()
                    .let { runtime -> LAUNCHER.findAll(runtime) }
                    .mapNotNull { body ->
                        val path = body.groupValues[1].element("filePath")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                        Launcher(
                            path = path,
                            trial = body.groupValues[1].element("trial").let { it.equals("true", true) || it == "1" },
                            parameters = body.groupValues[1].element("parameters").orEmpty(),
                        )
                    }.toList(),
                touchupPath = TOUCHUP.find(text)?.groupValues?.get(1)?.element("filePath")
                    ?.trimStart('/')?.takeIf { it.isNotEmpty() },
                touchupParameters = TOUCHUP.find(text)?.groupValues?.get(1)?.element("parameters"),
                contentIds = CONTENT_ID.findAll(text).map { it.groupValues[1] }.distinct().toList(),
                gameTitle = GAME_TITLE.find(text)?.groupValues?.get(1)?.unescape(),
            )
        }

        /**
         * The pre-DiP format: the game version sits on the root tag and `executable` names the
         * file to run; there is no runtime section with launchers.
         */
        private fun parsePreDip(text: String): EaInstallerData? {
            // The `(?![?!])` lookahead skips `<?xml …?>`, comments and DOCTYPE, so group 1 holds
            // the attributes of the first real element.
            val root = ROOT.find(text)?.groupValues?.get(1).orEmpty()
            val version = ROOT_GAME_VERSION.find(root)?.groupValues?.get(2)?.unescape()?.trim()?.takeIf { it.isNotEmpty() }
            val executable = EXECUTABLE.find(text)?.groupValues?.get(1)
            val path = executable?.element("filePath")?.trimStart('/')?.takeIf { it.isNotEmpty() }
            // Neither a version nor an executable: not a descriptor at all.
            if (version == null && path == null) return null
            // The pre-DiP executable is stored as the touchup step and `launchers` stays empty, so
            // `installRefusal` reports `no_executable` unless an override is given.
            return EaInstallerData(
                version = version,
                launchers = emptyList(),
                touchupPath = path,
                touchupParameters = executable?.element("parameters"),
                contentIds = CONTENT_ID.findAll(text).map { it.groupValues[1] }.distinct().toList(),
                gameTitle = GAME_TITLE.find(text)?.groupValues?.get(1)?.unescape(),
            )
        }

        /**
         * Returns `no_executable` when there is neither an [executePathOverride] nor a launcher
         * in [data]; null otherwise.
         */
        fun installRefusal(data: EaInstallerData?, executePathOverride: String): String? = when {
            // For example, data with one launcher and a blank override gives null, while data
            // whose only launcher lacked a `filePath` gives `no_executable`.
            executePathOverride.isBlank() && (data == null || data.launchers.isEmpty()) -> "no_executable"
            else -> null
        }

        /**
         * Strips a leading `[key]` prefix from a file path and returns it backslash-separated,
         * without leading backslashes.
         */
        fun relativePath(raw: String): String {
            val end = raw.indexOf(']')
            // `[key]/Game/x.exe` becomes `Game\x.exe`. A path that does not start with `[` is left
            // intact, and so is a `]` at index 0.
            val bare = if (raw.startsWith("[") && end > 0) raw.substring(end + 1) else raw
            return bare.trim().replace('/', '\\').trimStart('\\')
        }

        /**
         * Expands the `{locale}` and `{installLocation}` placeholders in the touchup command line,
         * argument by argument, leaving each argument otherwise untouched.
         */
        fun touchupArguments(parameters: String, locale: String, installLocationWindows: String): String {
            // `C:/` trims to `C:` and gets its backslash back as `C:\`; `D:\Games\X\` becomes
            // `D:\Games\X`.
            val dir = installLocationWindows.replace('/', '\\').trimEnd('\\').let { dir ->
                if (dir.length == 2 && dir[1] == ':') "$dir\\" else dir   // keep the drive root's backslash
            }
            // Under Windows argument rules, `"C:\"` would read as an escaped quote, so the quoted
            // form becomes `"C:\\"`.
            val quoted = if (dir.endsWith('\\')) "$dir\\" else dir   // `"` would otherwise escape the close
            // Splitting on single spaces keeps runs of spaces, because the empty pieces rejoin to
            // the same gaps.
            return parameters.split(" ").joinToString(" ") { arg ->
                // The quoted form is replaced first so its quotes survive.
                arg.replace("{locale}", locale)
                    .replace("\"{installLocation}\"", "\"$quoted\"")
                    .replace("{installLocation}", dir)
            }
        }

        // --- XML, deliberately not a parser ---------------------------------

        private fun String.element(name: String): String? {
            // The tag name goes into the pattern unescaped. The lazy match returns the first
            // element's body, so `<trial/>` yields an empty string and a false trial flag.
            val body = Regex("<$name\\b[^>]*>(.*?)</$name\\s*>", OPTIONS).find(this)?.groupValues?.get(1)
                // A self-closing tag is an empty value rather than a missing one.
                ?: return takeIf { Regex("<$name\\b[^>]*/>", RegexOption.IGNORE_CASE).containsMatchIn(this) }?.let { "" }
            // When CDATA is present, each section is unwrapped but entities are not decoded
            // anywhere in the body.
            val unwrapped = if (CDATA.containsMatchIn(body)) CDATA.replace(body) { it.groupValues[1] } else body.unescape()
            return unwrapped.trim()
        }

        /**
         * `&#x41;` becomes `A`. A number too large for `Int` or an invalid code point keeps the
         * original reference text.
         */
        private fun String.unescape(): String = replace(ENTITY) { match ->
            when (val entity = match.groupValues[1]) {
                "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "apos" -> "'"
                else -> (if (entity.startsWith("#x", true)) entity.substring(2).toIntOrNull(16) else entity.substring(1).toIntOrNull())
                    ?.takeIf(Character::isValidCodePoint)?.let(Character::toChars)?.concatToString() ?: match.value
            }
        }

        private fun decode(bytes: ByteArray): String? {
            // A byte-order mark decides the charset first: `FF FE` is UTF-16LE and `FE FF` is
            // UTF-16BE.
            if (bytes.size >= 2 && bytes[0].toInt() and 0xff == 0xff && bytes[1].toInt() and 0xff == 0xfe) return strict(bytes, 2, Charsets.UTF_16LE)
            if (bytes.size >= 2 && bytes[0].toInt() and 0xff == 0xfe && bytes[1].toInt() and 0xff == 0xff) return strict(bytes, 2, Charsets.UTF_16BE)
            val body = if (bytes.size >= 3 && bytes[0] == 0xef.toByte() && bytes[1] == 0xbb.toByte() && bytes[2] == 0xbf.toByte()) 3 else 0
            // A UTF-8 result that contains NUL characters is rejected, since UTF-16 text without a
            // byte-order mark often decodes as valid UTF-8 full of NULs.
            strict(bytes, body, Charsets.UTF_8)?.takeIf { '\u0000' !in it }?.let { return it }
            // A zero byte followed by a non-zero byte suggests big-endian ASCII; any other input
            // falls back to UTF-16LE.
            val charset = if (bytes.size >= 2 && bytes[0].toInt() == 0 && bytes[1].toInt() != 0) Charsets.UTF_16BE else Charsets.UTF_16LE
            return strict(bytes, 0, charset)?.trimStart('\uFEFF')
        }

        private fun strict(bytes: ByteArray, offset: Int, charset: Charset): String? = try {
            // REPORT makes invalid bytes throw instead of turning into replacement characters, so
            // `decode` can try the next charset.
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, offset, bytes.size - offset)).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }
}
