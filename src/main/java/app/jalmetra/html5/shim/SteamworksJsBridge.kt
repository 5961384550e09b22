package app.jalmetra.html5.shim

import android.webkit.JavascriptInterface

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject

import timber.log.Timber

/**
 * The Steam API a web game's page reaches (JS interface `__gnSteamworks`): its achievements and
 * stats, seeded from Steam and the saves on disk, written back to the save folder [homeDir] (GSE
 * files, which the achievement watcher reads).
 */
internal class SteamworksJsBridge(
    private val homeDir: File?,
) {
    private val achievements = ConcurrentHashMap<String, Boolean>()
    private val earnedTimes = ConcurrentHashMap<String, Long>()
    private val stats = ConcurrentHashMap<String, Number>()
    private val statTypes = ConcurrentHashMap<String, String>()

    fun seedFromSchema(
        achievements: Map<String, Boolean>,
        earnedTimes: Map<String, Long>,
        stats: Map<String, Number>,
        statTypes: Map<String, String>,
    ) {
        this.achievements.putAll(achievements)
        this.earnedTimes.putAll(earnedTimes)
        this.stats.putAll(stats)
        this.statTypes.putAll(statTypes)
    }

    /** `{name: earned}` of every known achievement. */
    @JavascriptInterface
    fun getAchievements(): String = JSONObject(achievements.toMap()).toString()

    /** Unlocks [name] and saves it; false when it can't be saved. */
    @JavascriptInterface
    fun setAchievement(name: String): Boolean {
        if (achievements[name] == true) return true
        val dir = homeDir ?: return false
        achievements[name] = true
        earnedTimes[name] = System.currentTimeMillis() / 1000
        return runCatching { GoldbergSaveFiles.writeAchievementsJsonAtomic(dir, achievements.toMap(), earnedTimes.toMap()) }
            .onFailure { Timber.tag("SteamworksJsBridge").w(it, "achievement %s not saved", name) }
            .isSuccess
    }

    @JavascriptInterface
    fun getStats(): String = JSONObject(stats.toMap()).toString()

    @JavascriptInterface
    fun setStat(name: String, value: Double): Boolean {
        val dir = homeDir ?: return false
        val kind = statTypes[name] ?: "int"
        stats[name] = if (kind == "float" || kind == "avgrate") value.toFloat() else value.toInt()
        return runCatching { GoldbergSaveFiles.writeStatFileAtomic(dir, name, stats.getValue(name), kind) }.isSuccess
    }
}
