package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Locale

/** What the request sources share: which requests are theirs and the responses they give. */
internal object Html5Responses {
    private val MIME = mapOf(
        "html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript",
        "css" to "text/css", "json" to "application/json", "txt" to "text/plain", "xml" to "text/xml",
        "svg" to "image/svg+xml", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "gif" to "image/gif", "webp" to "image/webp", "ico" to "image/x-icon", "wasm" to "application/wasm",
        "mp3" to "audio/mpeg", "ogg" to "audio/ogg", "wav" to "audio/wav", "m4a" to "audio/mp4",
        "mp4" to "video/mp4", "webm" to "video/webm", "woff" to "font/woff", "woff2" to "font/woff2",
        "ttf" to "font/ttf", "otf" to "font/otf",
    )

    /**
     * The file path [uri] asks for on [origin]'s host, decoded and without its leading `/`, or null
     * when the request goes to another scheme or host.
     */
    fun pathUnder(uri: Uri, origin: String): String? {
        val base = Uri.parse(origin)
        if (!uri.scheme.equals(base.scheme, ignoreCase = true) || !uri.host.equals(base.host, ignoreCase = true)) return null
        return uri.path.orEmpty().trimStart('/')
    }

    /** The MIME type of [path] by its extension; unknown ones are plain bytes. */
    fun mimeOf(path: String): String =
        MIME[path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)] ?: "application/octet-stream"

    fun ok(path: String, body: InputStream): WebResourceResponse {
        val mime = mimeOf(path)
        val text = mime.startsWith("text/") || mime == "application/json" || mime == "image/svg+xml"
        return WebResourceResponse(mime, if (text) "utf-8" else null, body)
    }

    /** The answer for a path on the game's host that it does not hold (or may not be read). */
    fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
}
