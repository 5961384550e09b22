package app.jalmetra.html5.host

import android.content.Context
import android.provider.Settings

import androidx.webkit.WebViewCompat

import java.io.File
import java.util.Locale

/**
 * The origin each container's page runs on: `https://<safe id>.localhost`, a host no network
 * answers, whose requests the request sources serve. [init] readies the app's html5 folder.
 */
object WebViewOrigin {
    @Volatile
    private var failure: String? = null

    fun init(context: Context) {
        val dir = File(context.filesDir, "html5")
        failure = if (dir.isDirectory || dir.mkdirs()) null else "the folder $dir can't be made"
    }

    /** Why [init] failed, or null when it did not. */
    fun initFailureMessage(): String? = failure

    /** [containerId] as a host label: lower case, each run of other characters as one `-`. */
    fun safeIdFor(containerId: String): String =
        containerId.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-').take(63).ifEmpty { "game" }

    fun originUrl(containerId: String): String = "https://${safeIdFor(containerId)}.localhost"
}

/** Only a WebView of Chromium 100 or newer runs the games. */
object ChromiumVersionGate {
    private const val MIN_MAJOR = 100

    fun isSupported(context: Context): Boolean = (getMajor(context) ?: 0) >= MIN_MAJOR

    /** The major version of the device's WebView ("120.0.6099.43" gives 120); null when unknown. */
    fun getMajor(context: Context): Int? = runCatching {
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName?.substringBefore('.')?.toIntOrNull()
    }.getOrNull()
}

/** Whether the system's developer options run this app's GL on ANGLE. */
object AngleOverrideAdvisor {
    fun isOverrideActive(context: Context): Boolean = runCatching {
        val resolver = context.contentResolver
        val pkgs = Settings.Global.getString(resolver, "angle_gl_driver_selection_pkgs")?.split(',') ?: return false
        val values = Settings.Global.getString(resolver, "angle_gl_driver_selection_values")?.split(',') ?: return false
        values.getOrNull(pkgs.indexOf(context.packageName)) == "angle"
    }.getOrDefault(false)
}
