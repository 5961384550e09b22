/*
 * Builds cloud-save sessions for a signed-in Ubisoft user. isConfigured checks that every required
 * config key resolves. open hands a UbisoftCloudSession a config lookup, the one shared OkHttp
 * client and the credentials, plus a block that connects the demux client from config values and
 * the user's ticket.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import android.webkit.WebSettings
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object UbisoftCloudApi {
    // Config keys that must all be present before cloud saves are offered.
    private val REQUIRED = listOf(
        "ubi.cloud.entities.url",
        "ubi.cloud.entity.url",
        "ubi.cloud.entity.name",
        "ubi.cloud.save.host",
        "ubi.cloud.save.path",
        "ubi.demux.host",
        "ubi.demux.service.cloudsave",
    )

    /**
     * Built once on first use and shared by every session. Redirects are not followed, and a whole
     * call may take up to ten minutes.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .callTimeout(10L, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Any exception from the config lookup counts as not configured.
     */
    fun isConfigured(context: Context): Boolean = runCatching {
        REQUIRED.all { UbisoftHelperConfig.optional(context, it) != null }
    }.getOrDefault(false)

    fun open(context: Context, creds: UbisoftCredentials): UbisoftCloudTransport {
        val appContext = context.applicationContext ?: context
        // Resolved only when the user-agent key is missing from config, and a WebView failure
        // yields null.
        val userAgent by lazy { runCatching { WebSettings.getDefaultUserAgent(appContext) }.getOrNull() }
        // Looks up a config value; the user agent falls back to the WebView default.
        val config: (String) -> String? = { name ->
            runCatching { UbisoftHelperConfig.optional(appContext, name) }.getOrNull()
                ?: if (name == "ubi.http.user.agent") userAgent else null
        }
        return UbisoftCloudSession(config, http, creds) {
            fun need(name: String): String =
                config(name) ?: throw UbisoftCloudException("Ubisoft cloud configuration is missing $name")

            // Port and client version must parse as Int and Long, and a missing or unparsable
            // value throws UbisoftCloudException instead of connecting. Port, client version and
            // client id are not in REQUIRED, so isConfigured can pass while they are absent.
            UbisoftDemuxClient.connect(
                need("ubi.demux.host"),
                need("ubi.demux.port").toIntOrNull()
                    ?: throw UbisoftCloudException("Ubisoft cloud configuration has a bad ubi.demux.port"),
                need("ubi.demux.client.version").toLongOrNull()
                    ?: throw UbisoftCloudException("Ubisoft cloud configuration has a bad ubi.demux.client.version"),
                need("ubi.demux.client.id"),
                creds.ticket,
            )
        }
    }
}
