package app.jalmetra.html5.host

import app.jalmetra.html5.asar.AppSignInHosts
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.asar.ElectronArchive
import app.jalmetra.html5.asar.ProtocolServedPage
import app.jalmetra.html5.asar.UnpackedElectronArchive
import app.jalmetra.html5.asar.jsCodeMask
import app.jalmetra.html5.profile.EngineProfile
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import timber.log.Timber

/**
 * Everything the host needs from an Electron game, discovered lazily from its archive:
 *
 *  - the entry page ([resolvedEntry]),
 *  - the `preload` script to inject ([preloadUrl]),
 *  - a page served from a custom protocol instead of an entry page ([protocolPage]),
 *  - in that case, the `package.json` main process script, wrapped so the shim can run
 *    it ([mainProcessScript]).
 *
 * [open] returns null when no archive is found or it cannot be opened.
 */
class ElectronAsarSetup private constructor(
    val archive: ElectronArchive,
    private val resourcesDir: File?,
    private val profilesSupported: () -> Boolean,
) {
    /** Display name from the game's `package.json`: `productName`, else `name`; blank values count as absent. */
    val productName: String? by lazy {
        archive.packageJson()?.let { pkg ->
            (pkg["productName"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: (pkg["name"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        }
    }

    val version: String? by lazy { (archive.packageJson()?.get("version") as? JsonPrimitive)?.contentOrNull }

    val resolvedEntry: String? by lazy { AsarAssetInterceptor.resolveEntry(archive) }

    /**
     * The preload script's request URL, resolved for the entry page when the archive has
     * it, else for the protocol-served page's entry.
     */
    val preloadUrl: String? by lazy {
        // Preload is resolved for the entry page only when the archive holds it, otherwise for the
        // protocol page's entry; the leading `/` makes it a request path.
        val at = resolvedEntry?.takeIf { archive.exists(it) } ?: discoveredProtocolPage?.entryName
        resolvePreload(archive, at)?.let { "/$it" }
    }

    /**
     * A page the main script serves from a custom protocol, looked for only when the
     * archive has no usable entry page, and kept only when its resource directory exists
     * and it has inline html or an entry file there.
     *
     * Discovery only — whether the page may actually be used is decided in [protocolPage].
     */
    private val discoveredProtocolPage: ProtocolServedPage? by lazy {
        // Discovery runs only when there is no resolved entry or the archive lacks it.
        archive.takeIf { resolvedEntry?.let(it::exists) != true }
            ?.let {
                // Parse errors are logged and treated as no page.
                runCatching { mainScriptSource(it)?.let { src -> ProtocolServedPage.parse(src) } }
                    .onFailure { err -> Timber.tag("ElectronAsarSetup").w(err, "protocol page discovery failed") }
                    .getOrNull()
            }
            ?.takeIf { page ->
                val root = protocolRoot(page)
                // The resource directory must exist on disk, and without inline html the entry
                // file must be a file there.
                root != null && (page.entryHtml != null || File(root, page.entryName).isFile)
            }
    }

    /** [discoveredProtocolPage] only when it may be loaded — see [protocolPageRefusal]. */
    val protocolPage: ProtocolServedPage? by lazy {
        discoveredProtocolPage?.also { page ->
            protocolPageRefusal(page)?.also { reason ->
                Timber.tag("ElectronAsarSetup").w("protocol-served page %s not used: %s", page.entryUrl, reason)
                // Returning here makes the whole property null and skips the logs below.
                return@lazy null
            }
            Timber.tag("ElectronAsarSetup").i("protocol-served page %s from resources/%s", page.entryUrl, page.resourceDir)
            // Missing profile support is only logged; the page is still used.
            if (!profilesSupported()) {
                Timber.tag("ElectronAsarSetup").i("this WebView has no profile support; %s runs in the default profile", page.host)
            }
        }
    }

    val protocolRootDir: File? by lazy { protocolPage?.let(::protocolRoot) }

    val mainProcessScript: String? by lazy {
        // The main script is wrapped only when a protocol page is in use.
        if (protocolPage == null) return@lazy null
        runCatching {
            val scriptName = mainScriptName(archive)
            val scriptBytes = scriptName?.let { archive.read(it) }
            if (scriptName != null && scriptBytes != null) {
                wrapMainScript(String(scriptBytes, Charsets.UTF_8), scriptName)
            } else {
                null
            }
        }
            .onFailure { err -> Timber.tag("ElectronAsarSetup").w(err, "main script read failed") }
            .getOrNull()
    }

    /** The URLs the main-process shim is served under, empty without a [mainProcessScript]. */
    val mainProcessScriptUrls: List<String>
        get() = if (mainProcessScript != null) listOf("/_shims/electron-main.js", "/_gn_electron_main.js") else emptyList()

    private fun protocolRoot(page: ProtocolServedPage): File? =
        resourcesDir?.let { File(it, page.resourceDir) }?.takeIf(File::isDirectory)

    /** The context the shim creates the `electron` object from, or null without a product name. */
    fun buildContext(): Map<*, *>? {
        // Without a product name there is no context at all, even with a protocol page.
        val name = productName ?: return null
        val channels = if (protocolPage != null) {
            // Channel discovery errors yield an empty list without logging.
            runCatching { mainScriptSource(archive)?.let(::quitChannels) }.getOrNull().orEmpty()
        } else {
            emptyList()
        }
        return buildElectronCtx(name, version, channels)
    }

    /**
     * Close errors are swallowed.
     */
    fun close(): Unit = runCatching { archive.close() }.let {}

    companion object {
        /** Why [page] must not be used, or null: a page on a host the app signs in to is refused. */
        internal fun protocolPageRefusal(page: ProtocolServedPage): String? {
            // The page's own host and every alias host are checked; one covered host refuses the
            // page.
            if ((page.aliasHosts + page.host).any { AppSignInHosts.covers(it) }) {
                return "the app signs in to ${page.host}"
            }

            return null
        }

        /**
         * Wraps the main script in a CommonJS-style function the shim runs, with [name] as
         * its file name. A leading shebang line is commented out.
         */
        internal fun wrapMainScript(source: String, name: String): String {
            // A shebang is only valid at the very start of a script, so it must be commented out
            // once wrapped in a function.
            val body = if (source.startsWith("#!")) "//$source" else source
            // The guard does nothing if the shim has not defined `__gnElectronMain`; the newline
            // before `}` keeps a trailing line comment in the body from swallowing it.
            return "window.__gnElectronMain&&window.__gnElectronMain.run(function(require,module,exports,__filename,__dirname,process,Buffer){\n" +
                "$body\n},${jsString(name)});\n"
        }

        /** [s] as a JS string literal safe to embed in an inline script. */
        private fun jsString(s: String): String = buildString {
            append('"')
            s.forEach { ch ->
                when {
                    ch == '"' || ch == '\\' -> append('\\').append(ch)
                    ch < ' ' || ch == '\u2028' || ch == '\u2029' -> append("\\u%04x".format(ch.code))
                    else -> append(ch)
                }
            }
            append('"')
        }

        /**
         * A `preload` key, quoted or not; group 2 is its colon. The lookbehind keeps
         * longer identifiers ending in `preload` from matching.
         */
        private val PRELOAD_KEY_REGEX = Regex("""(?<![\w$])(["']?)preload\1\s*(:)\s*""")
        /** Single-, double- and backtick-quoted literals; groups 1–3 hold the content. */
        private val STRING_LITERAL_REGEX = Regex("'([^']*)'|\"([^\"]*)\"|`([^`]*)`")
        private val TEMPLATE_SUBST_REGEX = Regex("\\$\\{[^}]*\\}")
        private val PRELOAD_EXT_REGEX = Regex("\\.c?js$")
        /**
         * The non-literal tokens a resolvable preload expression may contain: join/resolve
         * calls, the script's directory, `app.getAppPath()`, whitespace, `+`, `,` and
         * parentheses. Anything left over makes the value unresolvable.
         */
        private val KNOWN_BASE_TOKENS = Regex(
            """path\.(join|resolve)(?=\s*\()|\b(join|resolve)(?=\s*\()|__dirname|import\.meta\.dirname|app\.getAppPath\(\)|[\s+,()]""",
        )
        /** The `${…}` holes whose content is the script's own directory. */
        private val KNOWN_SUBST = Regex("""\$\{\s*(__dirname|import\.meta\.dirname)\s*\}""")
        /** A join/resolve call: combined with `+`, the expression cannot be reassembled. */
        private val JOIN_CALL = Regex("""\b(join|resolve)\s*\(""")
        /** `app.getAppPath()`: a base resolved from the archive root. */
        private val APP_ROOT_BASE = Regex("""app\.getAppPath\(\)""")

        /**
         * An `ipcMain.on("name", ` call; group 2 is the channel. The handler that follows is
         * checked separately by [isQuitOnlyHandler].
         */
        private val IPC_ON_REGEX = Regex("""ipcMain\.on\(\s*(["'])([^"'\\\s]+)\1\s*,\s*""")
        /** A handler's head — `function (…)`, `(…) =>` or `x =>` — with its parameters captured. */
        private val HANDLER_HEAD = Regex("""^(?:async\s+)?(?:function\s*[\w$]*\s*\(([^)]*)\)|\(([^)]*)\)\s*=>|([\w$]+)\s*=>)\s*""")
        /**
         * Bodies that only quit: `app.quit()`/`app.exit()`, alone or guarded by `cond &&`,
         * `if (cond)` or `if (cond) return;`.
         */
        private val QUIT_BODY = Regex("""^(?:(?:[\w$]+\.)?app\.(?:quit|exit)\(\s*\d*\s*\)|!?\s*[\w$.]+(?:\(\s*[\w$.]*\s*\))?\s*&&\s*(?:[\w$]+\.)?app\.(?:quit|exit)\(\s*\d*\s*\)|if\s*\(\s*!?\s*[\w$.]+(?:\(\s*[\w$.]*\s*\))?\s*\)\s*(?:(?:[\w$]+\.)?app\.(?:quit|exit)\(\s*\d*\s*\)|\{\s*(?:[\w$]+\.)?app\.(?:quit|exit)\(\s*\d*\s*\)\s*;?\s*\})|if\s*\(\s*!?\s*[\w$.]+(?:\(\s*[\w$.]*\s*\))?\s*\)\s*return\s*;?\s*(?:[\w$]+\.)?app\.(?:quit|exit)\(\s*\d*\s*\))\s*;?$""")
        private val IDENT = Regex("""[A-Za-z_$][\w$]*""")

        /**
         * `const path = require("path")` / `… = require('node:path')`: the capture is the
         * module's local name. Optionally call-wrapped (`__importDefault(require(...))`).
         * A preceding `.` rejects member assignments (`this.path = require("path")`).
         */
        private val PATH_REQUIRE_BINDING = Regex("""(?<![\w$.])([A-Za-z_$][\w$]*)\s*=\s*(?:[\w$.]+\(\s*)?require\(\s*(["'])(?:node:)?path\2\s*\)""")

        /** `import path from "node:path"`, `import * as path from "path"`: the capture is the local name. */
        private val PATH_IMPORT_BINDING = Regex("""\bimport\s+(?:\*\s+as\s+)?([A-Za-z_$][\w$]*)\s+from\s+(["'])(?:node:)?path\2""")

        /** Local names bound to the path module in code, other than `path` itself. */
        internal fun pathModuleAliases(src: String, code: BooleanArray): Set<String> =
            (PATH_REQUIRE_BINDING.findAll(src) + PATH_IMPORT_BINDING.findAll(src))
                .filter { code[it.range.first] }
                .map { it.groupValues[1] }
                .filterNot { it == "path" }
                .toSet()

        /** [expr] with each alias's join/resolve call rewritten to `path.`. */
        private fun withPathAliases(expr: String, aliases: Set<String>): String {
            if (aliases.isEmpty()) return expr
            val alt = aliases.joinToString("|") { Regex.escape(it) }
            // The lookbehind rejects `.` so a member like `obj.p.join(` is not rewritten; alias
            // names are escaped before building the alternation.
            return Regex("""(?<![\w$.])(?:$alt)\.(join|resolve)(?=\s*\()""").replace(expr) { "path.${it.groupValues[1]}" }
        }

        /**
         * A `preload` key's offset and the archive path its value resolved to. [viaAlias]
         * marks values that only resolved after rewriting a path-module alias.
         */
        private class PreloadKey(val at: Int, val path: String, val viaAlias: Boolean)

        /** What the window owning a preload key loads: the entry page, another page, or unknown. */
        private enum class Loads { ENTRY, OTHER, UNKNOWN }

        /**
         * Chooses among distinct preload values: the single one whose window loads the
         * entry page, else the single one whose window is not known to load another page.
         */
        private fun pickEntryWindowPreload(
            src: String,
            code: BooleanArray,
            keys: List<PreloadKey>,
            entryName: String,
        ): String? {
            // Pages are compared by file name only, e.g. `dist/index.html` matches `index.html`,
            // case-insensitively.
            val entry = entryName.substringAfterLast('/')
            val status = LinkedHashMap<PreloadKey, Loads>()
            for (key in keys) {
                status[key] = windowLoads(src, code, key.at, entry)
            }
            // A window known to load the entry decides first; several entry windows with different
            // preloads leave this undecided.
            status.filterValues { it == Loads.ENTRY }.keys.map(PreloadKey::path).distinct().singleOrNull()?.let { return it }
            // Otherwise unknown windows stay in the running and only windows loading another page
            // are excluded; two or more distinct paths left give null.
            return status.filterValues { it != Loads.OTHER }.keys.map(PreloadKey::path).distinct().singleOrNull()
        }

        /**
         * What the nearest `new BrowserWindow(` still open at [at] loads: the html literals
         * in the first `loadURL`/`loadFile` call on the variable it is assigned to, compared
         * by file name with [entry].
         */
        private fun windowLoads(src: String, code: BooleanArray, at: Int, entry: String): Loads {
            val create = NEW_BROWSER_WINDOW.findAll(src.substring(0, at)).lastOrNull { code[it.range.first] } ?: return Loads.UNKNOWN
            val end = matchingParen(src, code, create.range.last)
            // An unclosed window call gives -1 and still counts as open; a call closing before the
            // key means the key is not among its options, so nothing can be said.
            if (end in 0..<at) return Loads.UNKNOWN
            // Only the 120 characters before `new` are searched for `name =`, e.g. `win = new
            // BrowserWindow(` gives `win` and `this.win = new BrowserWindow(` gives `this.win`.
            val binding = BINDING_BEFORE.find(src.substring(maxOf(0, create.range.first - 120), create.range.first))?.groupValues?.get(1) ?: return Loads.UNKNOWN
            // The first load call on that name anywhere in the code counts, even one placed before
            // the window is created.
            val load = Regex("""(?<![\w$])${Regex.escape(binding)}\.(?:webContents\.)?(?:loadURL|loadFile)\(\s*""").findAll(src).firstOrNull { code[it.range.first] }
                ?: return Loads.UNKNOWN
            val files = HTML_LITERAL.findAll(valueExpression(src, load.range.last + 1)).map { it.groupValues[1] }.toList()
            // A load call with no html literal, e.g. a variable URL, says nothing about the page.
            if (files.isEmpty()) return Loads.UNKNOWN
            return if (files.any { it.substringAfterLast('/').equals(entry, ignoreCase = true) }) {
                Loads.ENTRY
            } else {
                Loads.OTHER
            }
        }

        private val NEW_BROWSER_WINDOW = Regex("""\bnew\s+(?:[\w$]+\.)*BrowserWindow\s*\(""")
        private val BINDING_BEFORE = Regex("""([A-Za-z_$][\w$.]*)\s*=\s*$""")
        private val HTML_LITERAL = Regex("""["'`]([^"'`]*\.html?)["'`]""", RegexOption.IGNORE_CASE)

        /** Index of the `)` closing the `(` at [start], or -1. */
        private fun matchingParen(s: String, code: BooleanArray, start: Int): Int {
            var depth = 0
            for (i in start..<s.length) {
                // Parentheses in comments and strings do not count toward depth.
                if (!code[i]) continue
                when (s[i]) {
                    '(' -> depth++
                    ')' -> if (--depth == 0) return i
                }
            }
            return -1
        }

        /**
         * Whether a callback body does nothing but quit the process, in one of the
         * [QUIT_BODY] shapes, optionally braced. The body must not use any parameter
         * after the first (the event).
         */
        internal fun isQuitOnlyHandler(handler: String): Boolean {
            val h = handler.trim()
            val head = HANDLER_HEAD.find(h) ?: return false
            // Group 1 is a `function` head, group 2 a parenthesised arrow, group 3 a bare
            // single-parameter arrow.
            val params = (head.groups[1] ?: head.groups[2] ?: head.groups[3])?.value.orEmpty()
                .split(',').map(String::trim).filter(String::isNotEmpty)
            var body = h.substring(head.range.last + 1).trim()
            if (body.startsWith("{")) {
                // A braced body must also end with `}`; only one outer pair is stripped.
                if (!body.endsWith("}")) return false
                body = body.substring(1, body.length - 1).trim()
            }
            // Any identifier in the body matching a parameter after the first fails the check,
            // even if the body shape matches.
            return QUIT_BODY.matches(body) && params.drop(1).toSet().let { used ->
                IDENT.findAll(body).none { it.value in used }
            }
        }

        /** [path] with `\` as `/`, empty and `.` segments dropped and `..` applied; null if it escapes the root or is empty. */
        private fun normalize(path: String): String? {
            val parts = ArrayDeque<String>()
            for (part in path.replace('\\', '/').split('/')) when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null
                else -> parts.addLast(part)
            }
            return parts.joinToString("/").takeIf(String::isNotEmpty)
        }

        /**
         * Whether the key starting at [keyStart] is an object property: the previous code
         * character, skipping whitespace and non-code, is `{` or `,`.
         */
        private fun isPropertyPosition(s: String, code: BooleanArray, keyStart: Int): Boolean {
            var i = keyStart - 1
            // Whitespace and non-code characters are skipped backwards.
            while (i >= 0 && (s[i].isWhitespace() || !code[i])) i--
            return i >= 0 && (s[i] == '{' || s[i] == ',')
        }

        /** The game's own `package.json` `main`, normalized to an archive path (null when absent). */
        private fun mainScriptName(archive: ElectronArchive): String? =
            (archive.packageJson()?.get("main") as? JsonPrimitive)?.contentOrNull
                ?.trim()?.removePrefix("./")?.trimStart('/')?.takeIf(String::isNotBlank)

        /** The game's main process script, decoded as UTF-8. */
        private fun mainScriptSource(archive: ElectronArchive): String? =
            mainScriptName(archive)?.let { archive.read(it) }?.toString(Charsets.UTF_8)

        /** Channels whose `ipcMain.on` handler in [mainScript] does nothing but quit. */
        internal fun quitChannels(mainScript: String): List<String> {
            val onCall = jsCodeMask(mainScript)
            return IPC_ON_REGEX.findAll(mainScript)
                .filter { onCall[it.range.first] }
                .filter { isQuitOnlyHandler(valueExpression(mainScript, it.range.last + 1)) }
                .map { it.groupValues[2] }
                .distinct()
                .toList()
        }

        /**
         * The expression starting at [start], up to the first `,`/`;` at depth 0 or an
         * unmatched closing bracket. Comments are skipped; string literals are copied whole.
         */
        private fun valueExpression(s: String, start: Int): String {
            var i = start
            var depth = 0
            return buildString {
                while (i < s.length) {
                    val c = s[i]
                    // Past the end, a space stands in so `/` at the last index is not read as a
                    // comment start.
                    val n = if (i + 1 < s.length) s[i + 1] else ' '
                    when {
                        // Comments are dropped from the result; one left unterminated runs to the
                        // end of the source.
                        c == '/' && n == '/' -> { i = s.indexOf('\n', i).let { if (it < 0) s.length else it }; continue }
                        c == '/' && n == '*' -> { i = s.indexOf("*/", i + 2).let { if (it < 0) s.length else it + 2 }; continue }
                        c == '\'' || c == '"' || c == '`' -> {
                            var j = i + 1
                            while (j < s.length && s[j] != c) {
                                // A backslash skips the next character, so an escaped quote does
                                // not end the literal; an unterminated literal is copied to the
                                // end.
                                if (s[j] == '\\') j++
                                j++
                            }
                            val end = j + 1
                            append(s, i, minOf(end, s.length))
                            i = end
                            continue
                        }
                        c == '(' || c == '[' || c == '{' -> { depth++; append(c) }
                        // An unmatched closer ends the value, e.g. the `}` closing the object when
                        // `preload` is its last property.
                        c == ')' || c == ']' || c == '}' -> if (depth == 0) return@buildString else { depth--; append(c) }
                        (c == ',' || c == ';') && depth == 0 -> return@buildString
                        else -> append(c)
                    }
                    i++
                }
            }
        }

        /**
         * The file path a preload expression builds from string literals, the script's
         * directory, `app.getAppPath()`, join/resolve calls and `+`; null when it holds
         * anything else or does not end in `.js`/`.cjs`. Not yet checked against the archive.
         */
        private fun pathFromExpression(expr: String): String? {
            // A matched but empty literal yields an empty string, which adds an empty segment that
            // normalize later drops.
            val literals = STRING_LITERAL_REGEX.findAll(expr).map { it.groups[1]?.value ?: it.groups[2]?.value ?: it.groups[3]?.value.orEmpty() }.toList()
            if (literals.isEmpty()) return null
            val structure = STRING_LITERAL_REGEX.replace(expr, "")
            // Removing the literals must leave only known tokens, e.g. `path.join(__dirname, )`
            // reduces to nothing, while `path.join(dir, "p.js")` leaves `dir` and gives null.
            if (KNOWN_BASE_TOKENS.replace(structure, "").isNotEmpty()) return null
            // A join/resolve call combined with `+` cannot be reassembled.
            if ('+' in structure && JOIN_CALL.containsMatchIn(structure)) return null
            // Directory substitutions are dropped; any other substitution is dynamic.
            val parts = literals.map { KNOWN_SUBST.replace(it, "") }
            // `${__dirname}/preload.js` becomes `/preload.js`, but `${name}.js` still holds a
            // substitution and gives null.
            if (parts.any { TEMPLATE_SUBST_REGEX.containsMatchIn(it) }) return null
            // With `+` the literals are concatenated as written (`__dirname + "/preload.js"` gives
            // `/preload.js`); join/resolve arguments are joined with `/` (`path.join(__dirname,
            // "js", "p.js")` gives `js/p.js`).
            return parts.joinToString(if ('+' in structure) "" else "/").takeIf { PRELOAD_EXT_REGEX.containsMatchIn(it) }
        }

        /**
         * The archive path of the preload script: from the main script's `preload` key
         * when it resolves, else `preload.js` when the archive has one.
         */
        internal fun resolvePreload(archive: ElectronArchive, entryName: String?): String? {
            // Any failure in main-script discovery falls back to `preload.js` at the archive root.
            val preload = runCatching { preloadFromMainScript(archive, entryName) }
                .onFailure { Timber.tag("ElectronAsarSetup").w(it, "preload discovery from main script failed") }
                .getOrNull()
                ?: "preload.js".takeIf(archive::exists)
            return preload
        }

        /** The archive path named by the main script's `preload` keys, if one can be chosen. */
        private fun preloadFromMainScript(archive: ElectronArchive, entryName: String?): String? {
            val scriptName = mainScriptName(archive) ?: return null
            val src = mainScriptSource(archive) ?: return null
            // Empty when the main script sits at the archive root, e.g. `main.js`.
            val dirName = scriptName.substringBeforeLast('/', "")
            // Only keys and bindings in code count, not in comments or strings.
            val code = jsCodeMask(src)
            val pathAliases = pathModuleAliases(src, code)
            val candidates = PRELOAD_KEY_REGEX.findAll(src).mapNotNull { m ->
                val colon = m.groups[2]!!.range.first
                // A colon in a comment or string, or a key not preceded by `{` or `,` (such as `a
                // ? preload : b`), is not a property.
                if (!code[colon] || !isPropertyPosition(src, code, m.range.first)) return@mapNotNull null
                val expr = valueExpression(src, m.range.last + 1)
                val direct = pathFromExpression(expr)
                // The alias rewrite is tried only when the plain expression fails, e.g. with
                // `const p = require("path")`, `p.join(__dirname, "x.js")` resolves as
                // `path.join(...)`.
                val path = direct ?: pathFromExpression(withPathAliases(expr, pathAliases)) ?: return@mapNotNull null
                // Only `app.getAppPath()` outside string literals makes the value root-based.
                val absoluteAppPath = APP_ROOT_BASE.containsMatchIn(STRING_LITERAL_REGEX.replace(expr, ""))
                PreloadKey(
                    at = m.range.first,
                    // Relative to the main script's directory first, unless based on
                    // `app.getAppPath()`; then relative to the archive root.
                    path = listOfNotNull(
                        normalize("$dirName/$path")?.takeIf { dirName.isNotEmpty() && !absoluteAppPath },
                        normalize(path),
                    ).firstOrNull(archive::exists) ?: return@mapNotNull null,
                    viaAlias = direct == null,
                )
            }.toList()
            val paths = candidates.map(PreloadKey::path).distinct()
            // Zero or one distinct path needs no choice; duplicates of the same path are fine.
            if (paths.size <= 1) return candidates.firstOrNull()?.path
            // Several distinct values: prefer the one of the window loading the entry page.
            if (entryName != null) pickEntryWindowPreload(src, code, candidates, entryName)?.let { return it }
            // With no window-based choice, the first key resolved without an alias rewrite wins;
            // if every key needed one, the result is null.
            return candidates.firstOrNull { !it.viaAlias }?.path
        }

        /**
         * Opens the game's Electron archive: `resources/app.asar` or `resources/electron.asar`,
         * else, for engines in [UNPACKED_ARCHIVE_ENGINES], the `resources/app` directory when
         * it has a `package.json`. Null when none is found or opening fails.
         */
        fun open(installPath: String, profile: EngineProfile?, profilesSupported: () -> Boolean = Html5PageProfiles::isSupported): ElectronAsarSetup? {
            val res = File(installPath, "resources")
            // `app.asar` is preferred; when an asar file exists but fails to open, the result is
            // null and the unpacked directory is not tried.
            val archiveFile = listOf(File(res, "app.asar"), File(res, "electron.asar")).firstOrNull { it.isFile }
            // The unpacked directory counts only for listed engines and only with a `package.json`
            // in it.
            val source = profile?.engine?.takeIf { it in UNPACKED_ARCHIVE_ENGINES && File(res, "app/package.json").isFile }?.let { File(res, "app") }
            val archive = when {
                archiveFile != null -> runCatching { AsarArchive.open(archiveFile) }
                    .onFailure { Timber.tag("ElectronAsarSetup").e(it, "asar open failed: %s", archiveFile.absolutePath) }
                    .getOrNull()
                source != null -> runCatching { UnpackedElectronArchive(source) }
                    .onFailure { Timber.tag("ElectronAsarSetup").e(it, "unpacked open failed: %s", source.absolutePath) }
                    .getOrNull()
                else -> null
            } ?: return null
            return ElectronAsarSetup(archive, res, profilesSupported)
        }

        private val UNPACKED_ARCHIVE_ENGINES = setOf("pack:electron", "pack:tyrano")
    }
}
