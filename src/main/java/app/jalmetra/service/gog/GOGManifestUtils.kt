package app.jalmetra.service.gog

import java.io.File

import org.json.JSONArray

/** What the GOG install of a game keeps beside its files. */
object GOGManifestUtils {
    /**
     * The redistributables that the game's build names as its dependencies ("MSVC2017",
     * "DirectX" ...), as its install kept them in `.jalmetra-gog/dependencies.json`; null when
     * the install kept none.
     */
    fun readDependencies(gameDir: File): List<String>? {
        val file = File(gameDir, ".jalmetra-gog/dependencies.json").takeIf { it.isFile } ?: return null
        val array = runCatching { JSONArray(file.readText()) }.getOrNull() ?: return null
        return (0 until array.length()).map { array.getString(it) }
    }
}
