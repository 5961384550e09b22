package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** One reason a placement candidate scored as it did. */
data class AutomaticPlacementEvidence(val message: String)

/** A choice between archive folders that stand for one another (only one of them goes in). */
data class AutomaticMixedPlacementGroup(val id: String, val label: String, val optionIds: List<String>)

/** A folder of the archive offered as the source of a placement. */
data class GenericOptionChoice(val sourceDirectory: String)

/** Where a mod's archive most likely goes, judged from its folders and the game's. */
internal object AutomaticPlacementPlanner {
    private val RISKY_EXTENSIONS = setOf("dll", "exe", "asi")
    private val BETHESDA_FOLDERS = setOf("meshes", "textures", "scripts", "interface", "sound", "skse", "f4se", "materials", "strings")

    fun plan(appName: String, archiveEntries: List<String>?, selectedOptionIds: Set<String>, context: AutomaticPlacementContext?): AutomaticPlacementResult {
        val entries = archiveEntries.orEmpty().map { ModTargetResolver.normalizeRelativePath(it) }.filter { it.isNotEmpty() }
        if (entries.isEmpty()) return AutomaticPlacementResult(emptyList(), null)
        val ctx = context ?: AutomaticPlacementContext()
        val tops = entries.map { it.substringBefore('/') }.distinct()
        // One folder around everything is only a wrapper, unless the game has a folder of that name.
        val wrapper = tops.singleOrNull()?.takeIf { top ->
            entries.all { it.startsWith("$top/") } && ctx.existingGameDirectories.none { it.equals(top, true) }
        }
        val base = wrapper.orEmpty()
        val inner = entries.map { if (base.isEmpty()) it else it.removePrefix("$base/") }
        val innerTops = inner.filter { '/' in it }.map { it.substringBefore('/').lowercase(Locale.ROOT) }.toSet()
        // What the archive puts at the top: its folders and its root files.
        val innerNames = inner.map { it.substringBefore('/').lowercase(Locale.ROOT) }.toSet()
        val candidates = mutableListOf<AutomaticPlacementCandidate>()
        fun add(id: String, label: String, root: String, path: String, score: Int, evidence: List<String>) {
            // Files that go into folders the game already has, or onto files at its root, may replace
            // the game's own files: those are copied over them with backups (as into a Bethesda
            // game's folder).
            val landing = if (path.isBlank()) innerNames else setOf(path.trim('/').substringBefore('/').lowercase(Locale.ROOT))
            val replacesGameFiles = BethesdaPluginManager.detectGame(appName) != null || ctx.existingGameDirectories.any { it.lowercase(Locale.ROOT) in landing }
            val mode = if (root == ModTargetRootType.GAME_DIR.name && replacesGameFiles) {
                ModPlacementMode.OVERWRITE_COPY
            } else {
                ModPlacementMode.SYMLINK
            }
            val recipe = ModPlacementRecipe(installId = "", sourceSubpath = base, targetRoot = root, targetRelativePath = path, mode = mode.name)
            val risky = root == ModTargetRootType.GAME_DIR.name && path.isBlank() &&
                inner.any { '/' !in it && it.substringAfterLast('.').lowercase(Locale.ROOT) in RISKY_EXTENSIONS }
            val plan = ModInstallPlanner.plan("", listOf(recipe), entries).copy(riskyRootApprovalRequired = risky)
            candidates += AutomaticPlacementCandidate(id, label, evidence.joinToString(" "), listOf(recipe), plan, score, evidence.map(::AutomaticPlacementEvidence))
        }
        val matching = ctx.existingGameDirectories.filter { it.lowercase(Locale.ROOT) in innerTops }
        if (matching.isNotEmpty()) {
            add("game-folders", "Merge into the game's folders", ModTargetRootType.GAME_DIR.name, "", 80, listOf("The archive has the game's folders: ${matching.joinToString()}."))
        }
        BethesdaPluginManager.detectGame(appName)?.let { game ->
            val dataLike = inner.any { it.substringAfterLast('.').lowercase(Locale.ROOT) in BethesdaPluginManager.pluginExtensions + setOf("bsa", "ba2") } ||
                innerTops.any { it in BETHESDA_FOLDERS }
            when {
                game.dataDirName.lowercase(Locale.ROOT) in innerTops ->
                    add("bethesda-root", "Into the game folder", ModTargetRootType.GAME_DIR.name, "", 85, listOf("The archive has its own ${game.dataDirName} folder."))
                dataLike ->
                    add("bethesda-data", "Into ${game.dataDirName}", ModTargetRootType.GAME_DIR.name, game.dataDirName, 75, listOf("Plugins and game assets go in ${game.dataDirName}."))
            }
        }
        add(
            "default", "Into ${ctx.defaultTargetRelativePath.ifBlank { "the game folder" }}", ctx.defaultTargetRoot, ctx.defaultTargetRelativePath,
            if (ctx.defaultTargetIsProven) 60 else 30,
            listOf(if (ctx.defaultTargetIsProven) "The game's mods folder was found." else "No better match was found."),
        )
        return AutomaticPlacementResult(candidates, candidates.maxByOrNull { it.score })
    }

    /**
     * Whether picked source folders should keep their own names at the destination: not when the
     * destination already ends in that name, nor for data folders whose contents are what counts.
     */
    fun inferIncludeSourceDirectory(sources: List<String>, entries: List<String>, targetRelativePath: String): Boolean =
        sources.isNotEmpty() && sources.all { source ->
            val name = source.trim('/').substringAfterLast('/')
            name.isNotEmpty() && source !in entries && name.lowercase(Locale.ROOT) !in setOf("data", "data files") &&
                !targetRelativePath.trim('/').substringAfterLast('/').equals(name, ignoreCase = true)
        }
}

/** A folder in the game where mods of this game are known to go. */
data class ModPathDetection(val confidence: String, val targetDirs: List<File>)

object ModPathDetector {
    private val MOD_FOLDERS = listOf("BepInEx/plugins", "Mods", "mods", "UserLibs")

    fun detect(gameRootDir: File?, winePrefix: String, name: String): ModPathDetection? {
        val found = MOD_FOLDERS.mapNotNull { gameRootDir?.let { root -> File(root, it).takeIf(File::isDirectory) } }
        return found.takeIf { it.isNotEmpty() }?.let { ModPathDetection("HIGH", it) }
    }
}

/** A placement recipe as a configuration draft keeps it. */
data class ModConfigurationRecipe(
    val sourceSubpath: String,
    val targetRoot: String,
    val targetRelativePath: String,
    val targetFileName: String,
    val mode: String,
    val stripPrefixSegments: Int,
    val includeSourceDirectory: Boolean,
) {
    fun toRecipe(installId: String) = ModPlacementRecipe(
        installId = installId, sourceSubpath = sourceSubpath, targetRoot = targetRoot, targetRelativePath = targetRelativePath,
        targetFileName = targetFileName, mode = mode, stripPrefixSegments = stripPrefixSegments, includeSourceDirectory = includeSourceDirectory,
    )

    companion object {
        fun from(recipe: ModPlacementRecipe) = ModConfigurationRecipe(
            recipe.sourceSubpath, recipe.targetRoot, recipe.targetRelativePath, recipe.targetFileName,
            recipe.mode, recipe.stripPrefixSegments, recipe.includeSourceDirectory,
        )
    }
}

/** The placement a user was setting up for an install, kept until it is applied. */
data class ModConfigurationDraft(
    val containerInstallId: String,
    val archiveIdentity: String,
    val placementChoice: String,
    val automaticOptions: Map<String, Any?>,
    val riskyTargetsApproved: Boolean,
    val fomodSelections: Map<String, Any?>,
    val recipes: List<ModConfigurationRecipe>,
)

/** Placement drafts under `<cacheRoot>/drafts`, one per install, valid for the archive they were made for. */
object ModConfigurationDraftStore {
    private fun file(cacheRoot: File, installId: String) = File(cacheRoot, "drafts/$installId.json")

    fun archiveIdentity(install: ModInstall): String = install.archiveSha256.ifBlank { "${install.fileName}:${install.sizeBytes}" }

    fun read(cacheRoot: File, install: ModInstall): ModConfigurationDraft? = runCatching {
        val json = JSONObject(file(cacheRoot, install.installId).readText())
        val draft = ModConfigurationDraft(
            containerInstallId = json.getString("installId"),
            archiveIdentity = json.getString("archiveIdentity"),
            placementChoice = json.optString("placementChoice"),
            automaticOptions = json.getJSONObject("automaticOptions").toMap(),
            riskyTargetsApproved = json.optBoolean("riskyTargetsApproved"),
            fomodSelections = json.getJSONObject("fomodSelections").toMap(),
            recipes = json.getJSONArray("recipes").let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    ModConfigurationRecipe(
                        it.optString("sourceSubpath"), it.optString("targetRoot"), it.optString("targetRelativePath"), it.optString("targetFileName"),
                        it.optString("mode"), it.optInt("stripPrefixSegments"), it.optBoolean("includeSourceDirectory"),
                    )
                }
            },
        )
        draft.takeIf { it.archiveIdentity == archiveIdentity(install) }
    }.getOrNull()

    fun write(cacheRoot: File, draft: ModConfigurationDraft) {
        val recipes = JSONArray(
            draft.recipes.map {
                JSONObject().put("sourceSubpath", it.sourceSubpath).put("targetRoot", it.targetRoot).put("targetRelativePath", it.targetRelativePath)
                    .put("targetFileName", it.targetFileName).put("mode", it.mode).put("stripPrefixSegments", it.stripPrefixSegments)
                    .put("includeSourceDirectory", it.includeSourceDirectory)
            },
        )
        val json = JSONObject().put("installId", draft.containerInstallId).put("archiveIdentity", draft.archiveIdentity)
            .put("placementChoice", draft.placementChoice).put("automaticOptions", JSONObject(draft.automaticOptions))
            .put("riskyTargetsApproved", draft.riskyTargetsApproved).put("fomodSelections", JSONObject(draft.fomodSelections.mapValues { (_, v) -> if (v is Collection<*>) JSONArray(v) else v }))
            .put("recipes", recipes)
        file(cacheRoot, draft.containerInstallId).apply { parentFile?.mkdirs() }.writeText(json.toString())
    }

    fun delete(cacheRoot: File, installId: String) {
        file(cacheRoot, installId).delete()
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        when (val value = get(key)) {
            is JSONArray -> (0 until value.length()).map { value.get(it) }.toSet()
            JSONObject.NULL -> null
            else -> value
        }
    }
}
