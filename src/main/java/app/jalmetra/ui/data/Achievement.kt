package app.jalmetra.ui.data

import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback
import `in`.dragonbra.javasteam.types.KeyValue

/**
 * One achievement of a game: its [name] and [description] as shown, its icons (the grey one for
 * a locked achievement), whether and when (epoch seconds) the user earned it, and whether the game
 * keeps it [hidden] until it is earned.
 */
data class Achievement(
    val id: String,
    val name: String,
    val description: String,
    val iconUrl: String,
    val lockedIconUrl: String,
    val unlocked: Boolean,
    val unlockTime: Long,
    val hidden: Boolean,
) {
    companion object {
        private const val ICON_BASE = "https://cdn.cloudflare.steamstatic.com/steamcommunity/public/images/apps"

        // A stat of this type holds achievements, one bit each.
        private const val ACHIEVEMENT_BITS = 4

        /**
         * The achievements of Steam app [appId] from the user's stats: the schema's achievement
         * stats name each bit, and the stats' blocks give each bit's unlock time (0 while locked).
         */
        fun fromSteam(appId: Int, stats: UserStatsCallback): List<Achievement> {
            val unlockTimes = stats.achievementBlocks.associate { it.achievementId to it.unlockTime }
            val schemaStats = stats.schemaKeyValues.children.firstOrNull { it.name == appId.toString() }?.get("stats")
                ?: stats.schemaKeyValues["stats"]
            return schemaStats.children.filter { it["type"].asInteger(0) == ACHIEVEMENT_BITS }.flatMap { stat ->
                val times = unlockTimes[stat.name.toIntOrNull() ?: -1].orEmpty()
                stat["bits"].children.map { bit ->
                    val display = bit["display"]
                    val time = times.getOrNull(bit.name.toIntOrNull() ?: -1)?.toLong() ?: 0L
                    Achievement(
                        id = bit["name"].value.orEmpty(),
                        name = english(display["name"]),
                        description = english(display["desc"]),
                        iconUrl = icon(appId, display["icon"].value),
                        lockedIconUrl = icon(appId, display["icon_gray"].value),
                        unlocked = time > 0,
                        unlockTime = time,
                        hidden = display["hidden"].asInteger(0) != 0,
                    )
                }
            }
        }

        // A display text is either the text itself or a table of texts by language.
        private fun english(text: KeyValue): String =
            text.value ?: text["english"].value ?: text.children.firstOrNull()?.value.orEmpty()

        private fun icon(appId: Int, file: String?): String =
            if (file.isNullOrEmpty()) "" else if (file.startsWith("http")) file else "$ICON_BASE/$appId/$file"
    }
}

/**
 * A download as the game page shows it: [progress] in 0..1, the bytes so far of [totalBytes]
 * (0 when unknown), the store's [statusMessage], and whether it runs or waits [paused].
 */
data class DownloadDisplayDetails(
    val progress: Float = 0f,
    val bytesDownloaded: Long = 0L,
    val totalBytes: Long = 0L,
    val statusMessage: String? = null,
    val downloading: Boolean = false,
    val paused: Boolean = false,
)
