package app.jalmetra.service.epic

import android.content.Context
import android.os.Environment

import java.io.File

/**
 * Epic's hosts, launcher client and folders. Every Epic host is read through the system property
 * [URL_PROPERTY], so a run or a test can point them all at one server on this machine.
 */
object EpicConstants {
    /** The system property that replaces every Epic host, e.g. `http://127.0.0.1:8080`. */
    const val URL_PROPERTY = "jalmetra.epic.url"

    // The Epic launcher's public client, the one Epic's sign-in page hands codes to.
    const val CLIENT_ID = "34a02cf8f4414e29b15921876da36f9a"
    const val CLIENT_SECRET = "daafbccc737745039dffe53d94fc76cf"

    private fun host(default: String): String = System.getProperty(URL_PROPERTY)?.trimEnd('/') ?: default

    val accountUrl: String get() = host("https://account-public-service-prod03.ol.epicgames.com")
    val libraryUrl: String get() = host("https://library-service.live.use1a.on.epicgames.com")
    val catalogUrl: String get() = host("https://catalog-public-service-prod06.ol.epicgames.com")
    val launcherUrl: String get() = host("https://launcher-public-service-prod06.ol.epicgames.com")
    val gameServicesUrl: String get() = host("https://api.epicgames.dev")

    /** The sign-in page whose answer carries the code for [EpicAuthManager.authenticateWithCode]. */
    val loginUrl: String
        get() = host("https://www.epicgames.com") + "/id/login?redirectUrl=" +
            java.net.URLEncoder.encode("https://www.epicgames.com/id/api/redirect?clientId=$CLIENT_ID&responseType=code", "UTF-8")

    /** Where Epic games are installed unless the user picks another folder. */
    fun defaultEpicGamesPath(context: Context): String =
        File(Environment.getExternalStorageDirectory(), "Epic Games").path

    /** A game's install folder under [defaultEpicGamesPath], named after its app name. */
    fun getGameInstallPath(context: Context, appName: String): String =
        File(defaultEpicGamesPath(context), appName).path
}
