package app.jalmetra.html5.host

import android.content.res.AssetManager
import android.net.Uri
import android.webkit.WebResourceResponse

import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.packed.C3Bundle
import app.jalmetra.html5.packed.PackedArchive
import app.jalmetra.html5.packed.ZipPackedArchive
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.html5.shim.ShimBundles
import app.jalmetra.runtime.WebViewContainer

import java.io.Closeable
import java.io.File

import org.apache.commons.compress.archivers.zip.ZipFile
import org.json.JSONObject

/**
 * A game opened for the WebView: its [container] and engine [profile], the [origin] its page runs
 * on, and the request sources that serve its files there (the first that has a file answers),
 * with the shims and, for an Electron app, the main process script and its context.
 */
internal class Html5Game(
    val appId: String,
    val container: WebViewContainer,
    val profile: EngineProfile?,
    val electron: ElectronAsarSetup?,
    private val packed: PackedArchive?,
    private val sources: List<(Uri) -> WebResourceResponse?>,
) : Closeable {
    /** The page a protocol-served Electron app loads, else the container's own origin. */
    val origin: String = electron?.protocolPage?.let { "https://${it.host}" } ?: WebViewOrigin.originUrl(appId)

    /** The full URL of the entry page when it is not on the container's origin (a protocol-served page). */
    val entryUrl: String? = electron?.protocolPage?.entryUrl

    val entryPath: String = electron?.protocolPage?.entryName ?: container.entryPoint

    /**
     * The answer to a request of the page: the shims and the main process script, else the
     * sources' file, the entry page with the [scripts] put at the head of it. Null for requests
     * to other hosts, which load as usual.
     */
    fun serve(uri: Uri, assets: AssetManager, scripts: List<String>): WebResourceResponse? {
        val path = Html5Responses.pathUnder(uri, origin) ?: return null
        val urlPath = "/$path"
        ShimBundles.assetFor(urlPath)?.let { asset ->
            return runCatching { Html5Responses.ok(asset, assets.open(asset)) }.getOrElse { Html5Responses.notFound() }
        }
        electron?.mainProcessScript?.takeIf { urlPath in electron.mainProcessScriptUrls }?.let {
            return Html5Responses.ok(urlPath, it.byteInputStream())
        }
        val isEntry = path.ifEmpty { "index.html" }.equals(entryPath, ignoreCase = true)
        val inline = electron?.protocolPage?.entryHtml?.takeIf { isEntry }
        var response = inline?.let { Html5Responses.ok(entryPath, it.byteInputStream()) }
        for (source in sources) {
            if (response != null && response.statusCode != 404) break
            response = source(uri) ?: response
        }
        if (response == null || !isEntry || response.mimeType != "text/html") return response ?: Html5Responses.notFound()
        val html = response.data.use { it.readBytes().toString(Charsets.UTF_8) }
        return Html5Responses.ok(entryPath, withScripts(html, scripts).byteInputStream())
    }

    /** [html] with the Electron context and the [scripts] first in its head. */
    private fun withScripts(html: String, scripts: List<String>): String {
        val context = electron?.buildContext()?.let { "<script>window.__gnElectronCtx=${JSONObject(it)};</script>" }.orEmpty()
        val tags = context + scripts.joinToString("") { "<script src=\"$it\"></script>" }
        val at = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)?.range?.last?.plus(1) ?: 0
        return html.substring(0, at) + tags + html.substring(at)
    }

    override fun close() {
        electron?.close()
        packed?.close()
    }

    companion object {
        /** Opens the files of [container]: a packed archive, an Electron app or a loose folder. */
        fun open(appId: String, container: WebViewContainer): Html5Game {
            val profile = EngineProfile.of(container.engineProfile)
            val origin = WebViewOrigin.originUrl(appId)
            val root = container.webRoot.substringAfter(':')
            if (PackedArchive.isPackedWebRoot(container.webRoot)) {
                val archive: PackedArchive = if (container.webRoot.startsWith("c3ab:")) {
                    C3Bundle.open(File(root))
                } else {
                    ZipPackedArchive(ZipFile.builder().setFile(root).get())
                }
                return Html5Game(appId, container, profile, null, archive, listOf(ZipAssetSource(ZipAssetInterceptor(archive, origin))))
            }
            val electron = if (profile?.engine == "pack:electron") ElectronAsarSetup.open(container.webRoot, profile) else null
            if (electron == null) {
                return Html5Game(appId, container, profile, null, null, listOf(AssetInterceptorSource(AssetInterceptor(File(container.webRoot), origin))))
            }
            // A protocol-served page comes from its folder of the resources and the app's own
            // files (its preload script) from the archive; otherwise all come from the archive.
            val page = electron.protocolPage
            val pageOrigin = page?.let { "https://${it.host}" } ?: origin
            val folder = electron.protocolRootDir?.let { AssetInterceptorSource(AssetInterceptor(it, pageOrigin)) } ?: UnusedUriSource
            return Html5Game(appId, container, profile, electron, null, listOf(folder, AsarAssetSource(AsarAssetInterceptor(electron.archive, pageOrigin))))
        }
    }
}
