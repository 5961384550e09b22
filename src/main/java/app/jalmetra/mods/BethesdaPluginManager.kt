package app.jalmetra.mods

import app.jalmetra.data.GameSource
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.DataInputStream
import java.io.File
import java.util.Locale

/**
 * A game that loads plugins (.esm/.esl/.esp) through a plugins file in the Wine user's local
 * application data: its folder there, its data folder, the masters it always loads, and whether
 * its plugins file marks active plugins with a "*".
 */
enum class BethesdaGame(
    val names: List<String>,
    val appDataFolder: String,
    val baseMasters: List<String>,
    val starFormat: Boolean = true,
    val dataDirName: String = "Data",
) {
    SKYRIM_SE(listOf("skyrim special edition", "skyrim anniversary edition"), "Skyrim Special Edition",
        listOf("Skyrim.esm", "Update.esm", "Dawnguard.esm", "HearthFires.esm", "Dragonborn.esm")),
    SKYRIM(listOf("skyrim"), "Skyrim", listOf("Skyrim.esm", "Update.esm"), starFormat = false),
    FALLOUT_4(listOf("fallout 4"), "Fallout4", listOf("Fallout4.esm", "DLCRobot.esm", "DLCworkshop01.esm", "DLCCoast.esm", "DLCNukaWorld.esm")),
    FALLOUT_NV(listOf("fallout: new vegas", "fallout new vegas"), "FalloutNV", listOf("FalloutNV.esm"), starFormat = false),
    FALLOUT_3(listOf("fallout 3"), "Fallout3", listOf("Fallout3.esm"), starFormat = false),
    OBLIVION(listOf("oblivion"), "Oblivion", listOf("Oblivion.esm"), starFormat = false),
    STARFIELD(listOf("starfield"), "Starfield", listOf("Starfield.esm")),
}

/** Where a game's plugins file is read from ([stateFile]) and written to ([targetFile]). */
data class BethesdaPluginFiles(val stateFile: File, val targetFile: File)

/** One line of a plugins file. */
data class BethesdaPluginEntry(val fileName: String, val enabled: Boolean)

/** A plugin that a mod deploys: its file name, its install, where it is deployed from and to. */
data class BethesdaPlugin(
    val fileName: String,
    val installId: String,
    val modName: String,
    val target: String,
    val enabled: Boolean,
    val priority: Int,
    val orderIndex: Int,
    val source: String,
)

data class BethesdaPluginAssetIssue(val plugin: BethesdaPlugin, val missingFiles: List<String>)

data class BethesdaPluginDependencyIssue(
    val plugin: BethesdaPlugin,
    val masters: List<String>,
    val unavailableMasters: List<String>,
    val inactiveMasters: List<String>,
    val laterMasters: List<String>,
)

object BethesdaPluginManager {
    val pluginExtensions: Set<String> = setOf("esm", "esl", "esp")

    fun detectGame(name: String): BethesdaGame? {
        val lower = name.lowercase(Locale.ROOT)
        return BethesdaGame.entries.firstOrNull { game -> game.names.any { it in lower } }
    }

    /** The plugins file of [game] in [winePrefix]; GOG builds keep theirs in a folder of their own. */
    fun pluginFiles(winePrefix: String, game: BethesdaGame, gameSourceName: GameSource): BethesdaPluginFiles? {
        if (winePrefix.isBlank()) return null
        val home = app.jalmetra.ui.screen.support.SupportGameFiles.wineUserHome(File(winePrefix))
            ?: File(winePrefix, "drive_c/users/xuser")
        val folder = game.appDataFolder + if (gameSourceName == GameSource.GOG && game == BethesdaGame.SKYRIM_SE) " GOG" else ""
        val file = File(home, "AppData/Local/$folder/Plugins.txt")
        return BethesdaPluginFiles(file, file)
    }

    fun gameFromPluginsFile(pluginsFile: File?): BethesdaGame? =
        pluginsFile?.parentFile?.name?.let { folder -> BethesdaGame.entries.firstOrNull { folder.startsWith(it.appDataFolder, ignoreCase = true) } }

    /** The plugins file's entries in order; in the old format every listed plugin is active. */
    fun readPluginEntries(file: File, game: BethesdaGame?): List<BethesdaPluginEntry> {
        if (!file.isFile) return emptyList()
        return file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
            when {
                line.startsWith("*") -> BethesdaPluginEntry(line.substring(1), true)
                else -> BethesdaPluginEntry(line, game?.starFormat == false)
            }
        }.distinctBy { it.fileName.lowercase(Locale.ROOT) }
    }

    fun detectPlugins(
        installs: List<ModInstall>,
        recipesByInstallId: Map<String, List<ModPlacementRecipe>>,
        installOrderById: Map<String, Int>,
        gameRootDir: File,
        gamePrefixPath: String,
        stateFile: File?,
        ownershipByInstallId: Map<String, ModOwnershipManifest?>,
        allowApproximateBsas: Boolean = false,
    ): List<BethesdaPlugin> = detectPluginsFromInstalls(
        stateFile, installs, recipesByInstallId,
        ownershipByInstallId.mapNotNull { (id, manifest) -> manifest?.let { id to it } }.toMap(),
        gameRootDir, gamePrefixPath, defaultEnabled = true, prioritiesByInstallId = installOrderById,
    )

    /**
     * Writes the plugins file: the entries the mods don't manage keep their place at the top,
     * then the managed [plugins] in the given order. Base masters the game always loads are not
     * listed in the "*" format.
     */
    fun updateManagedPluginsTxt(targetPluginFile: File, plugins: List<BethesdaPlugin>, game: BethesdaGame, gameRootDir: File, stateFile: File?) {
        val managed = plugins.mapTo(HashSet()) { it.fileName.lowercase(Locale.ROOT) }
        val implicit = game.baseMasters.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
        val kept = readPluginEntries(stateFile ?: targetPluginFile, game).filter {
            val lower = it.fileName.lowercase(Locale.ROOT)
            lower !in managed && lower !in implicit
        }
        val lines = (kept + plugins.map { BethesdaPluginEntry(it.fileName, it.enabled) }).mapNotNull { entry ->
            when {
                game.starFormat -> if (entry.enabled) "*${entry.fileName}" else entry.fileName
                entry.enabled -> entry.fileName
                else -> null
            }
        }
        val header = if (game.starFormat) emptyList() else game.baseMasters.filter { it.lowercase(Locale.ROOT) !in managed }
        targetPluginFile.parentFile?.mkdirs()
        targetPluginFile.writeText((listOf("# This file is used by the game to keep track of your downloaded content.") + header + lines).joinToString("\r\n", postfix = "\r\n"))
    }

    suspend fun diagnosePluginMasters(plugins: List<BethesdaPlugin>, game: BethesdaGame, gameRootDir: File?, pluginTargetFile: File?) =
        app.jalmetra.mods.diagnosePluginMasters(pluginTargetFile, plugins, gameRootDir, game)

    suspend fun diagnosePluginAssets(plugins: List<BethesdaPlugin>) = app.jalmetra.mods.diagnosePluginAssets(plugins)

    fun pluginSourceFile(plugin: BethesdaPlugin): File = File(plugin.source)

    /** The archives (.bsa/.ba2) that load with a plugin: those beside it named after it. */
    fun sourcePluginSidecars(source: File): List<File> {
        val base = source.nameWithoutExtension.lowercase(Locale.ROOT)
        return source.parentFile?.listFiles { f ->
            f.isFile && f.extension.lowercase(Locale.ROOT) in setOf("bsa", "ba2") &&
                f.nameWithoutExtension.lowercase(Locale.ROOT).let { it == base || it.startsWith("$base - ") }
        }.orEmpty().sortedWith(SourcePluginSidecarsComparator)
    }

    /** The game's own masters in its data folder, in load order, less [excluded] names. */
    fun baseGamePlugins(game: BethesdaGame, gameRootDir: File, excluded: Set<String>): List<String> {
        val present = pluginFilesInGameData(game, gameRootDir)
        val order = game.baseMasters.mapIndexed { index, name -> name.lowercase(Locale.ROOT) to index }.toMap()
        return present.filter { it.name.lowercase(Locale.ROOT) in order && it.name.lowercase(Locale.ROOT) !in excluded }
            .sortedWith(BaseGamePluginNameComparator(BaseGamePluginTypeRankComparator(BaseGamePluginOrderComparator(order))))
            .map { it.name }
    }

    fun pluginFilesInGameData(game: BethesdaGame, gameRootDir: File): List<File> =
        File(gameRootDir, game.dataDirName).listFiles { f -> f.isFile && f.extension.lowercase(Locale.ROOT) in pluginExtensions }.orEmpty().toList()

    /** The master files named in a plugin's header (its TES4 record's MAST fields). */
    fun readPluginMasters(file: File): List<String> {
        if (!file.isFile) return emptyList()
        return runCatching {
            DataInputStream(file.inputStream().buffered()).use { input ->
                val type = String(ByteArray(4).also { input.readFully(it) }, Charsets.US_ASCII)
                if (type != "TES4") return emptyList()
                val dataSize = Integer.reverseBytes(input.readInt())
                // The record header is 24 bytes long in every game but Oblivion (20), whose data
                // then starts with its HEDR field where the others have 4 more header bytes.
                val rest = ByteArray(16).also { input.readFully(it) }
                val oblivion = String(rest, 12, 4, Charsets.US_ASCII) == "HEDR"
                val data = (if (oblivion) rest.copyOfRange(12, 16) else ByteArray(0)) +
                    ByteArray(dataSize - if (oblivion) 4 else 0).also { input.readFully(it) }
                val masters = mutableListOf<String>()
                var offset = 0
                while (offset + 6 <= data.size) {
                    val field = String(data, offset, 4, Charsets.US_ASCII)
                    val size = (data[offset + 4].toInt() and 0xFF) or ((data[offset + 5].toInt() and 0xFF) shl 8)
                    if (field == "MAST") masters += String(data, offset + 6, size, Charsets.ISO_8859_1).trimEnd('\u0000')
                    offset += 6 + size
                }
                masters
            }
        }.getOrDefault(emptyList())
    }

    /** Masters (.esm) load first, then light plugins (.esl), then plugins (.esp). */
    fun pluginTypeRank(name: String): Int = when (name.substringAfterLast('.').lowercase(Locale.ROOT)) {
        "esm" -> 0
        "esl" -> 1
        "esp" -> 2
        else -> 3
    }
}

/** A Bethesda mod's plugins and archives belong in the data folder, not in the game's main folder. */
object BethesdaPlacementRecipeExpander {
    fun expand(gameName: String, install: ModInstall, baseRecipes: List<ModPlacementRecipe>): List<ModPlacementRecipe> {
        val game = BethesdaPluginManager.detectGame(gameName) ?: return baseRecipes
        val root = File(install.extractedPath)
        return baseRecipes.map { recipe ->
            val sources = ModPlacementSources.decode(recipe.sourceSubpath).mapNotNull { ModTargetResolver.resolveWithin(root, it) }
            val holdsPlugins = sources.any { source ->
                (if (source.isFile) listOf(source) else source.listFiles().orEmpty().toList())
                    .any { it.isFile && it.extension.lowercase(Locale.ROOT) in BethesdaPluginManager.pluginExtensions }
            }
            if (recipe.targetRoot == ModTargetRootType.GAME_DIR.name && recipe.targetRelativePath.isBlank() && holdsPlugins) {
                recipe.copy(targetRelativePath = game.dataDirName)
            } else {
                recipe
            }
        }
    }
}
