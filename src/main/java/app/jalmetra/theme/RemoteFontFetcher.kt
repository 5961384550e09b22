/*
 * Implements the fetcher that RemoteFonts uses: get() downloads a url into a byte array, following
 * redirects in its own loop so that every hop passes the RemoteFonts.isHttps check again. The
 * client is built from Net.http with automatic redirects and cookies switched off and with fixed
 * timeouts. The size limit is enforced twice, against the declared content length and against the
 * bytes actually read.
 */
package app.jalmetra.theme

import app.jalmetra.utils.Net
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a theme's font over https, following at most a few redirects by hand
 * and refusing bodies larger than the given limit.
 */
object RemoteFontFetcher : RemoteFonts.Fetcher {

    private val client: OkHttpClient by lazy {
        // No cookies; redirects are followed by hand in get().
        Net.http.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @Throws(IOException::class)
    override fun get(url: String, limit: Long): ByteArray {
        var current = url
        // Four passes allow the original request plus up to three redirects; a fourth redirect
        // ends the loop and reaches the too-many-redirects error.
        repeat(4) {
            if (!RemoteFonts.isHttps(current)) throw IOException("Not an https url: $current")
            val request = Request.Builder()
                .url(current.toHttpUrlOrNull() ?: throw IOException("Bad url: $current"))
                .header("User-Agent", "Mozilla/5.0")
                .build()
            val response = client.newCall(request).execute()
            if (response.isRedirect) {
                // A redirect target goes around the loop again and faces the same
                // https check as the original request.
                current = response.use {
                    // Location is resolved against the request url, so a relative target such as
                    // "/f.woff" becomes absolute; an unresolvable value gives null and the throw
                    // below.
                    it.header("Location")?.let { location -> it.request.url.resolve(location)?.toString() }
                } ?: throw IOException("Redirect without a location from $current")
                return@repeat
            }
            return response.use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} for $current")
                val body = resp.body ?: throw IOException("Empty response for $current")
                // contentLength() is -1 when unknown, so this early check passes and the counting
                // loop below enforces the limit.
                if (body.contentLength() > limit) throw IOException("$current is larger than $limit bytes")
                val buffer = ByteArrayOutputStream()
                body.byteStream().use { stream ->
                    val chunk = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = stream.read(chunk)
                        if (n < 0) break
                        total += n
                        // Checked before writing, so the buffer never holds more than limit bytes.
                        if (total > limit) throw IOException("$current is larger than $limit bytes")
                        buffer.write(chunk, 0, n)
                    }
                }
                buffer.toByteArray()
            }
        }
        throw IOException("Too many redirects for $url")
    }
}
