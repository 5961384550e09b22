package app.jalmetra.service.gog

import org.json.JSONArray
import org.json.JSONObject

/** How a GOG DLC is delivered: depots of the game's build, a Windows installer, bonus add-ons, nothing, or not known. */
enum class GogDlcKind {
    DEPOT,
    INSTALLER,
    BONUS,
    NONE,
    UNKNOWN,
}

/** A DLC of a game as the install dialog offers it. */
data class GogDlcOption(
    val productId: String,
    val title: String,
    val downloadSize: Long,
    val installSize: Long,
    val installed: Boolean,
    val installable: Boolean,
    val kind: GogDlcKind,
)

/** A game's DLC options, with the sizes of the base game's own depots. */
data class GogDlcOptions(
    val dlcs: List<GogDlcOption>,
    val baseDownloadSize: Long,
    val baseInstallSize: Long,
)

/** One file of an installer or bonus item; [downlink] resolves to its real address. */
data class GogDownloadFile(val id: String, val size: Long, val downlink: String)

data class GogDownloadItem(
    val os: String,
    val language: String,
    val type: String,
    val name: String,
    val totalSize: Long,
    val files: List<GogDownloadFile>,
)

/** The `downloads` of a product's details: its installers and its bonus content. */
data class GogProductDownloads(
    val installers: List<GogDownloadItem>,
    val bonusContent: List<GogDownloadItem>,
) {
    companion object {
        fun parse(downloads: JSONObject?): GogProductDownloads = GogProductDownloads(
            installers = items(downloads?.optJSONArray("installers")),
            bonusContent = items(downloads?.optJSONArray("bonus_content")),
        )

        private fun items(array: JSONArray?): List<GogDownloadItem> = (0 until (array?.length() ?: 0)).map { i ->
            val item = array!!.getJSONObject(i)
            val files = item.optJSONArray("files") ?: JSONArray()
            GogDownloadItem(
                os = item.optString("os"),
                language = item.optString("language"),
                type = item.optString("type"),
                name = item.optString("name"),
                totalSize = item.optLong("total_size"),
                files = (0 until files.length()).map { j ->
                    val file = files.getJSONObject(j)
                    GogDownloadFile(file.optString("id"), file.optLong("size"), file.optString("downlink"))
                },
            )
        }
    }
}
