package app.jalmetra.html5.shim

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import app.jalmetra.html5.asar.AppSignInHosts
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The `window.electronAPI.*` cookie surface backed by a cookie [Jar]. Every call first validates
 * the URL ([parseTarget]): `https` only, no user info, and a host accepted by [allowsHost].
 * Anything else is a no-op or an empty list. All methods are synchronous `@JavascriptInterface`.
 */
class ElectronMainBridge(
    /** Decides whether a host may have its cookies read or written through this bridge. */
    private val allowsHost: (String) -> Boolean,
    /** The cookie jar operating in https url space. */
    private val jar: Jar,
) {
    /** Minimal cookie-jar seam over URLs. */
    interface Jar {
        fun get(url: String): String?
        fun set(url: String, cookie: String)
        fun flush()
    }

    /** Adapter onto an Android [CookieManager]. */
    class ProfileJar(private val cookies: CookieManager) : Jar {
        override fun get(url: String) = cookies.getCookie(url)
        override fun set(url: String, cookie: String) = cookies.setCookie(url, cookie)
        override fun flush() = cookies.flush()
    }

    /**
     * Decorator that refuses reads and writes for any URL whose host [refuses] matches, or whose
     * host cannot be parsed.
     */
    class SignInGuardJar(
        private val inner: Jar,
        /** Injectable policy; defaults to [AppSignInHosts.covers]. */
        private val refuses: (String) -> Boolean = AppSignInHosts::covers,
    ) : Jar {
        private fun refused(url: String): Boolean {
            // A URL with no parsable host is refused rather than passed through.
            val host = runCatching { URI(url).host }.getOrNull()
                ?.lowercase()
                ?: return true
            return refuses(host)
        }

        override fun get(url: String): String? = if (refused(url)) null else inner.get(url)

        override fun set(url: String, cookie: String) {
            if (!refused(url)) inner.set(url, cookie)
        }

        override fun flush() = inner.flush()
    }

    /** A validated bridge target. `null` from [parseTarget] means "refuse". */
    private class Target(val host: String, val url: String)

    private fun allowed(url: String): Target? {
        val t = parseTarget(url, allowsHost)
        if (t == null) Timber.tag(TAG).w("cookie access refused for %s", url)
        return t
    }

    /** `JSON: [{name,value,domain,path}]` built from the jar's `Cookie:` header for the target URL. */
    @JavascriptInterface
    fun getCookies(url: String): String {
        val t = allowed(url) ?: return "[]"
        val arr = JSONArray()
        // A Cookie header carries no attributes, so each entry reports the target host and "/"
        // instead of the cookie's real domain and path.
        for ((name, value) in parseCookieHeader(jar.get(t.url))) {
            arr.put(
                JSONObject()
                    .put("name", name)
                    .put("value", value)
                    .put("domain", t.host)
                    .put("path", "/"),
            )
        }
        return arr.toString()
    }

    /** Set one cookie; `detailsJson` carries the Electron cookie details shape. */
    @JavascriptInterface
    fun setCookie(url: String, detailsJson: String) {
        val t = allowed(url) ?: return
        val d = runCatching { JSONObject(detailsJson) }.getOrNull() ?: return
        val name = d.optString("name").ifEmpty { return }
        val value = d.optString("value")
        if (!isCookieName(name) || !isCookieText(value) || !isCookieText(d.optString("path"))) return
        val domain = d.optString("domain")
        // An empty domain leaves the cookie host-only. Otherwise the domain, after removing one
        // leading dot, must equal the target host, so ".example.com" passes only when the target
        // host is example.com and never reaches a parent or sibling domain.
        if (domain.isNotEmpty() && domain.removePrefix(".").lowercase(Locale.ROOT) != t.host) return
        jar.set(t.url, buildSetCookie(name, value, d))
    }

    @JavascriptInterface
    fun removeCookie(url: String, name: String) {
        val t = allowed(url) ?: return
        if (name.isEmpty() || !isCookieName(name)) return
        expire(jar, t.url, t.host, name)
    }

    @JavascriptInterface
    fun flushCookies() {
        // Flush failures are swallowed, so JavaScript never sees an exception from this call.
        runCatching { jar.flush() }
    }

    companion object {
        private const val TAG = "ElectronMainBridge"

        /** True when [s] holds no attribute separator or control character. */
        private fun isCookieText(s: String): Boolean =
            s.none { it == ';' || it.code < 0x20 || it.code == 0x7f }

        /** True when [s] is usable as a cookie name. */
        private fun isCookieName(s: String): Boolean =
            isCookieText(s) && s.none { it == '=' || it == ',' || it == ' ' }

        /** Sanitized target for [url]: `https` only, no user info, lowercased host accepted by [allowsHost]. */
        private fun parseTarget(url: String, allowsHost: (String) -> Boolean): Target? {
            val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            if (!"https".equals(uri.scheme, ignoreCase = true) || uri.rawUserInfo != null) return null
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (host.isEmpty() || !allowsHost(host)) return null
            val portSuffix = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
            val path = uri.rawPath?.takeIf { it.startsWith("/") } ?: "/"
            return Target(host, "https://$host$portSuffix$path")
        }

        /** Split a `Cookie:` header into `(name, value)` pairs. */
        internal fun parseCookieHeader(header: String?): List<Pair<String, String>> =
            (header ?: "").split(';').mapNotNull { seg ->
                val s = seg.trim()
                if (s.isEmpty()) return@mapNotNull null
                val eq = s.indexOf('=')
                // Segments without '=' or with an empty name are skipped.
                if (eq <= 0) return@mapNotNull null
                s.substring(0, eq).trim() to s.substring(eq + 1).trim()
            }

        /** Builds a `Set-Cookie` line from Electron cookie details; `expirationDate` is epoch seconds. */
        internal fun buildSetCookie(name: String, value: String, d: JSONObject): String {
            val sb = StringBuilder("$name=$value")
            sb.append("; Path=").append(d.optString("path").ifEmpty { "/" })
            d.optString("domain").takeIf { it.isNotEmpty() }?.let { d0 ->
                sb.append("; Domain=").append(d0)
            }
            if (d.optBoolean("secure")) sb.append("; Secure")
            if (d.optBoolean("httpOnly")) sb.append("; HttpOnly")
            if (d.has("expirationDate")) {
                // Electron gives an absolute time but Set-Cookie gets a relative one. An
                // expirationDate 600 seconds from now gives Max-Age=600, and a past date is
                // clamped to 0, which expires the cookie at once.
                sb.append("; Max-Age=")
                    .append(maxOf(0L, d.optDouble("expirationDate").toLong() - System.currentTimeMillis() / 1000))
            }
            return sb.toString()
        }

        /** Expire [name] with `Max-Age=0`, both host-only and with `Domain=[host]`. */
        private fun expire(jar: Jar, url: String, host: String, name: String) {
            jar.set(url, "$name=; Max-Age=0; Path=/")
            // A host-only cookie and one set with Domain are stored as separate entries, so both
            // forms are expired. A Max-Age=0 write only matches the entry that has the same domain
            // and Path=/.
            jar.set(url, "$name=; Max-Age=0; Path=/; Domain=$host")
        }

        /** Expires every cookie visible at `https://[host]/`; returns the number of distinct names expired. */
        internal fun expireAll(jar: Jar, host: String): Int {
            val url = "https://$host/"
            // The same name can appear more than once, for example under different paths, so each
            // name is expired once and counted once.
            val deleted = parseCookieHeader(jar.get(url)).map { it.first }.distinct()
            deleted.forEach { name -> expire(jar, url, host, name) }
            return deleted.size
        }
    }
}
