package app.jalmetra.service.epic

import java.io.File

import org.json.JSONObject

/**
 * What the Epic install of a game kept beside its files: the prerequisite that its manifest
 * names (ids, name, installer path inside the game's folder).
 */
class EpicInstallState(
    val prereqIds: List<String>,
    val prereqName: String,
    val prereqPath: String,
) {
    companion object {
        /** The state kept in `.jalmetra-epic/install.json` of the install at [path]; null when there is none. */
        fun read(path: String): EpicInstallState? {
            val file = File(path, ".jalmetra-epic/install.json").takeIf { it.isFile } ?: return null
            val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
            val ids = json.optJSONArray("prereqIds")
            return EpicInstallState(
                (0 until (ids?.length() ?: 0)).map { ids!!.getString(it) },
                json.optString("prereqName"),
                json.optString("prereqPath"),
            )
        }
    }
}
