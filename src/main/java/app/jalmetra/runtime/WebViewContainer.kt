package app.jalmetra.runtime

import android.content.Context

import java.io.File

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * How a game runs in the WebView runtime, kept per game as `files/html5/containers/<slug>.json`:
 * the engine that made it ([engineProfile], [subEngine]), its web root (a folder, or a packed
 * archive as "zip:<file>" / "c3ab:<file>") and entry page, its key map for the on-screen controls,
 * the render scale, touch-screen mode and the controls profile with the smart overlay.
 */
@Serializable
data class WebViewContainer(
    val engineProfile: String? = null,
    val subEngine: String? = null,
    val webRoot: String = "",
    val entryPoint: String = "index.html",
    val inputMap: Map<String, String> = emptyMap(),
    val renderScale: Float = 1f,
    val isTouchscreenMode: Boolean = false,
    val controlsProfileId: Int = 0,
    val smartOverlayEnabled: Boolean = false,
) {
    companion object {
        private val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        // Set by the first load; a container is always loaded before it is saved.
        @Volatile
        private var dir: File? = null

        private fun fileOf(slug: String): File =
            File(dir ?: throw IllegalStateException("no WebView container was loaded yet"), "$slug.json")

        /** The saved container of [slug]; null when it has none (or it can't be read). */
        fun load(context: Context, slug: String): WebViewContainer? {
            dir = File(context.applicationContext.filesDir, "html5/containers")
            return runCatching { JSON.decodeFromString<WebViewContainer>(fileOf(slug).readText()) }.getOrNull()
        }

        fun save(slug: String, container: WebViewContainer) {
            val file = fileOf(slug)
            file.parentFile?.mkdirs()
            file.writeText(JSON.encodeToString(container))
        }
    }
}
