package app.jalmetra.html5.asar

import java.net.URI
import java.util.Locale

/**
 * A page that an Electron app's main script serves itself: it loads [entryUrl] on an https [host]
 * and answers that protocol's requests from the folder [resourceDir] of its `resources` (or with
 * the inline [entryHtml] for the entry). [aliasHosts] are the other https hosts its windows load.
 */
class ProtocolServedPage(
    val host: String,
    val aliasHosts: Set<String>,
    val entryName: String,
    val resourceDir: String,
    val entryHtml: String?,
) {
    val entryUrl: String get() = "https://$host/$entryName"

    companion object {
        /** A handler the main script sets for the https protocol. */
        private val HTTPS_HANDLER = Regex("""\bprotocol\.(?:handle|intercept\w*Protocol|register\w*Protocol)\(\s*["'`]https["'`]""")
        private val LOAD_URL = Regex("""\.loadURL\(\s*""")
        private val IDENT_AT = Regex("""[A-Za-z_$][\w$]*""")
        private val RESOURCES_PATH = Regex("""\bprocess\.resourcesPath\s*,\s*""")

        /** The page [mainScript] serves, or null when it sets no https handler or its URL or folder can't be read. */
        fun parse(mainScript: String): ProtocolServedPage? {
            val code = jsCodeMask(mainScript)
            if (HTTPS_HANDLER.findAll(mainScript).none { code[it.range.first] }) return null
            val literals = JsLiterals(mainScript, code)
            val urls = LOAD_URL.findAll(mainScript).filter { code[it.range.first] }
                .mapNotNull { valueAt(mainScript, literals, it.range.last + 1) }
                .mapNotNull { runCatching { URI(it) }.getOrNull()?.takeIf { u -> u.scheme == "https" && u.host != null } }
                .toList()
            val entry = urls.firstOrNull() ?: return null
            val resourceDir = RESOURCES_PATH.findAll(mainScript).filter { code[it.range.first] }
                .firstNotNullOfOrNull { valueAt(mainScript, literals, it.range.last + 1) }
                ?.trim('/')?.takeIf { it.isNotEmpty() && it.split('/').none { p -> p == ".." } } ?: return null
            val host = entry.host.lowercase(Locale.ROOT)
            val path = entry.path.orEmpty().trimStart('/')
            val inline = literals.all.indices.firstNotNullOfOrNull { i ->
                literals.value(i)?.takeIf { v -> v.trimStart().lowercase(Locale.ROOT).let { it.startsWith("<!doctype html") || it.startsWith("<html") } }
            }
            return ProtocolServedPage(
                host = host,
                aliasHosts = urls.map { it.host.lowercase(Locale.ROOT) }.filter { it != host }.toSet(),
                entryName = if (path.isEmpty() || path.endsWith('/')) "${path}index.html" else path,
                resourceDir = resourceDir,
                entryHtml = inline,
            )
        }

        /**
         * The string value of the expression at [at]: a literal there, or the latest literal bound
         * to the name there before it.
         */
        private fun valueAt(src: String, literals: JsLiterals, at: Int): String? {
            literals.indexAt(at)?.let { return literals.value(it) }
            val name = IDENT_AT.matchAt(src, at)?.value ?: return null
            val bound = literals.all.indices.lastOrNull { literals.all[it].start < at && literals.bindingName(it) == name } ?: return null
            return literals.value(bound)
        }
    }
}
