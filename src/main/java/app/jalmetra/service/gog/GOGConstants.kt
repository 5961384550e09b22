package app.jalmetra.service.gog

import android.content.Context
import android.os.Environment

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

import app.jalmetra.utils.Net

/**
 * GOG's hosts, client and folders. Every GOG host is read through the system property
 * [URL_PROPERTY], so a run or a test can point them all at one server on this machine.
 */
object GOGConstants {
    /** The system property that replaces every GOG host, e.g. `http://127.0.0.1:8080`. */
    const val URL_PROPERTY = "jalmetra.gog.url"

    // GOG Galaxy's public client, the one GOG's sign-in page hands codes to.
    const val CLIENT_ID = "46899977096215655"
    const val CLIENT_SECRET = "9d85c43b1482497dbbce61f6e4aa173a433796eeae2ca8c5f6129f2dc4de46d9"
    const val REDIRECT_URI = "https://embed.gog.com/on_login_success?origin=client"

    private fun host(default: String): String = System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: default

    val authUrl: String get() = host("https://auth.gog.com")
    val embedUrl: String get() = host("https://embed.gog.com")
    val apiUrl: String get() = host("https://api.gog.com")
    val contentSystemUrl: String get() = host("https://content-system.gog.com")
    val cdnUrl: String get() = host("https://cdn.gog.com")
    val usersUrl: String get() = host("https://users.gog.com")

    /** The sign-in page whose redirect carries the code for [GOGAuthManager.authenticateWithCode]. */
    val loginUrl: String
        get() = "$authUrl/auth?client_id=$CLIENT_ID&redirect_uri=${java.net.URLEncoder.encode(REDIRECT_URI, "UTF-8")}" +
            "&response_type=code&layout=client2"

    /** Where GOG games are installed unless the user picks another folder. */
    val defaultGOGGamesPath: String
        get() = File(Environment.getExternalStorageDirectory(), "GOG Games").path

    /** A game's install folder under [defaultGOGGamesPath], named after its title. */
    fun getGameInstallPath(context: Context, title: String): String =
        File(defaultGOGGamesPath, title.replace(Regex("[\\\\/:*?\"<>|]"), "").trim().ifEmpty { "game" }).path

    /** The GOG language codes of a container language ("english"), best first. */
    val CONTAINER_LANGUAGE_TO_GOG_CODES: Map<String, List<String>> = mapOf(
        "english" to listOf("en-US", "en"),
        "german" to listOf("de-DE", "de"),
        "french" to listOf("fr-FR", "fr"),
        "spanish" to listOf("es-ES", "es"),
        "italian" to listOf("it-IT", "it"),
        "polish" to listOf("pl-PL", "pl"),
        "russian" to listOf("ru-RU", "ru"),
        "portuguese" to listOf("pt-BR", "br", "pt-PT", "pt"),
        "japanese" to listOf("ja-JP", "jp"),
        "koreana" to listOf("ko-KR", "ko"),
        "schinese" to listOf("zh-Hans", "cn"),
        "tchinese" to listOf("zh-Hant"),
    )

    /** An unknown language has no codes, so callers fall back to English. */
    fun containerLanguageToGogCodes(language: String): List<String> =
        CONTAINER_LANGUAGE_TO_GOG_CODES[language.lowercase()].orEmpty()
}

/** The client of the GOG calls; an overall limit keeps a stalled call from holding a download. */
internal val httpClient: OkHttpClient by lazy { Net.http.newBuilder().callTimeout(60, TimeUnit.SECONDS).build() }

/** Only https GOG hosts, or the host the GOG setting points at, get the account's token. */
internal fun isTrustedGogUrl(url: String): Boolean {
    val parsed = url.toHttpUrlOrNull() ?: return false
    System.getProperty(GOGConstants.URL_PROPERTY)?.toHttpUrlOrNull()?.let {
        if (it.host == parsed.host && it.port == parsed.port) return true
    }
    return parsed.isHttps && (parsed.host == "gog.com" || parsed.host.endsWith(".gog.com"))
}

/** A GOG answer with a status other than 2xx. */
class HttpStatusException(val statusCode: Int, message: String) : Exception(message)
