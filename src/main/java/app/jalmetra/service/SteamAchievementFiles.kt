package app.jalmetra.service

import android.content.Context

import app.jalmetra.html5.Html5OptInService

import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback
import `in`.dragonbra.javasteam.types.KeyValue

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Steam emulator's (GSE) files of a game's achievements that the HTML5 runtime keeps: the
 * save folders, the settings folder and the achievement definitions made from Steam's schema.
 */
internal object SteamAchievementFiles {
    @Volatile
    var cachedAchievementsAppId: Int? = null

    /** The game's GSE save folders, the home folder first. */
    fun saveDirs(context: Context, appId: Int): List<File> = listOf(File(context.filesDir, "html5/gse/$appId"))

    /** The game's own `steam_settings` folder in its install; null when it has none. */
    fun settingsDir(appId: Int): String? =
        Html5OptInService.installDir("STEAM_$appId")?.let { File(it, "steam_settings") }?.takeIf { it.isDirectory }?.path

    /** Each achievement of the schema as (name, display name, block, bit). */
    private fun achievements(stats: UserStatsCallback): List<Pair<String, Triple<String, Int, Int>>> {
        val schema = stats.schemaKeyValues["stats"]
        if (schema == KeyValue.INVALID) return emptyList()
        // Blocks of type 4 hold achievements, one a bit.
        return schema.children.filter { it["type"].value == "4" }.flatMap { block ->
            val blockId = block.name?.toIntOrNull() ?: return@flatMap emptyList()
            block["bits"].children.mapNotNull { bit ->
                val name = bit["name"].value ?: return@mapNotNull null
                val shown = bit["display"]["name"]["english"].value ?: name
                name to Triple(shown, blockId, bit.name?.toIntOrNull() ?: return@mapNotNull null)
            }
        }
    }

    /**
     * Writes the definitions (`achievements.json`) and the name → (block, bit) map
     * (`achievement_name_to_block.json`) of [appId]'s achievements into [configDir].
     */
    suspend fun generate(appId: Int, configDir: String) {
        val stats = SteamService.fetchUserStatsForApp(appId) ?: return
        val list = achievements(stats)
        val dir = File(configDir).apply { mkdirs() }
        File(dir, "achievements.json").writeText(
            JSONArray(list.map { (name, d) -> JSONObject().put("name", name).put("displayName", d.first).put("hidden", "0") }).toString(2),
        )
        File(dir, "achievement_name_to_block.json").writeText(
            JSONObject(list.associate { (name, d) -> name to JSONArray(listOf(d.second, d.third)) }).toString(),
        )
        cachedAchievementsAppId = appId
    }

    /**
     * For each achievement Steam has locked but whose bit still carries a time, that time: the
     * moment Steam cleared it.
     */
    fun resetTimes(stats: UserStatsCallback, nameToBlockBit: Map<String, Pair<Int, Int>>): Map<String, Long> {
        val values = stats.stats.associate { it.statId to it.statValue }
        val blocks = stats.achievementBlocks.associateBy { it.achievementId }
        return nameToBlockBit.mapNotNull { (name, bb) ->
            val unlocked = (values[bb.first] ?: 0) and (1 shl bb.second) != 0
            val time = blocks[bb.first]?.unlockTime?.getOrNull(bb.second) ?: 0
            if (!unlocked && time > 0) name to time.toLong() else null
        }.toMap()
    }
}
