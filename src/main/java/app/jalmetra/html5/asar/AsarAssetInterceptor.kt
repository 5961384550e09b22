package app.jalmetra.html5.asar

import android.net.Uri
import android.webkit.WebResourceResponse

import app.jalmetra.html5.host.Html5Responses

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Serves an Electron app's files from its [archive] on the game's [origin]. */
class AsarAssetInterceptor(
    private val archive: ElectronArchive,
    private val origin: String,
) {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = Html5Responses.pathUnder(uri, origin) ?: return null
        val bytes = archive.read(path) ?: return Html5Responses.notFound()
        return Html5Responses.ok(path, bytes.inputStream())
    }

    companion object {
        private val HTML_LITERAL = Regex("""["'`]([^"'`\s]*\.html?)["'`]""", RegexOption.IGNORE_CASE)

        /**
         * The app's entry page: the first html file the main script names (next to the script,
         * else from the app's root) that the archive holds, else `index.html`; null when neither is there.
         */
        fun resolveEntry(archive: ElectronArchive): String? {
            val main = (archive.packageJson()?.get("main") as? JsonPrimitive)?.contentOrNull
                ?.trim()?.removePrefix("./")?.trimStart('/')
            val dir = main?.substringBeforeLast('/', "").orEmpty()
            val named = main?.let { archive.read(it) }?.toString(Charsets.UTF_8)?.let { src ->
                // Only string literals count, not a name in a comment.
                val literalStarts = JsLiterals(src, jsCodeMask(src)).all.mapTo(HashSet()) { it.start }
                HTML_LITERAL.findAll(src).filter { it.range.first in literalStarts }
                    .map { it.groupValues[1].removePrefix("./").trimStart('/') }
                    .flatMap { listOfNotNull(if (dir.isNotEmpty()) "$dir/$it" else null, it) }
                    .firstOrNull { archive.exists(it) }
            }
            return named ?: "index.html".takeIf(archive::exists)
        }
    }
}
