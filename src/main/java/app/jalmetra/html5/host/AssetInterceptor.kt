package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse

import app.jalmetra.html5.packed.PackedArchive

import java.io.File

/** Serves a game's loose files from its web [root] folder on the game's [origin]. */
class AssetInterceptor(
    private val root: File,
    private val origin: String,
) {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = Html5Responses.pathUnder(uri, origin) ?: return null
        // A `..` anywhere in the path is refused before the disk is read.
        var file = Html5DiskPath.resolveCaseInsensitive(root, path) ?: return Html5Responses.notFound()
        if (file.isDirectory) file = File(file, "index.html")
        if (!file.isFile) return Html5Responses.notFound()
        return Html5Responses.ok(file.name, file.inputStream())
    }
}

/** Serves a game's files from its packed [archive] (ZIP or c3ab bundle) on the game's [origin]. */
class ZipAssetInterceptor(
    private val archive: PackedArchive,
    private val origin: String,
) {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = Html5Responses.pathUnder(uri, origin) ?: return null
        if (path.split('/').any { it == ".." }) return Html5Responses.notFound()
        val name = if (path.isEmpty() || path.endsWith('/')) "${path}index.html" else path
        val input = runCatching { archive.open(name) }.getOrNull() ?: return Html5Responses.notFound()
        return Html5Responses.ok(name, input)
    }
}
