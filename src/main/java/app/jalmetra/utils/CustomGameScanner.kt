package app.jalmetra.utils

import app.jalmetra.PrefManager
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The games the user added from their own folders. Each is kept with its folder; a scan lists
 * those whose folder still holds a Windows program. A game's app id is "CUSTOM_GAME_<id>".
 */
object CustomGameScanner {
    @Serializable
    data class CustomGame(val id: Int, val name: String, val path: String)

    private val JSON = Json { ignoreUnknownKeys = true }

    fun all(): List<CustomGame> =
        runCatching { JSON.decodeFromString<List<CustomGame>>(PrefManager.customGames) }.getOrDefault(emptyList())

    /** The custom games whose folder still holds an .exe, as library items. */
    fun scanAsLibraryItems(): List<LibraryItem> = all()
        .filter { findExecutable(File(it.path)) != null }
        .map { LibraryItem(appId = "${GameSource.CUSTOM_GAME.name}_${it.id}", name = it.name, gameSource = GameSource.CUSTOM_GAME, isInstalled = true) }

    /** The first .exe in [folder] or its subfolders, breadth first; null when there is none. */
    fun findExecutable(folder: File): File? =
        folder.walkTopDown().maxDepth(3).filter { it.isFile && it.extension.equals("exe", ignoreCase = true) }
            .minByOrNull { it.path.count { c -> c == File.separatorChar } }

    /**
     * Adds the game in [folder] under [name]; the folder is added once. Fails when it holds no
     * Windows program.
     */
    fun add(folder: File, name: String): Result<CustomGame> {
        if (findExecutable(folder) == null) return Result.failure(IllegalArgumentException("No .exe in ${folder.path}"))
        val games = all()
        games.firstOrNull { it.path == folder.path }?.let { return Result.success(it) }
        val game = CustomGame(id = (games.maxOfOrNull { it.id } ?: 0) + 1, name = name, path = folder.path)
        PrefManager.customGames = JSON.encodeToString(games + game)
        return Result.success(game)
    }
}
