package app.jalmetra.service.rockstar

import java.io.File

import org.json.JSONObject

/**
 * A Rockstar title's own metadata, the `title.json` at its install root: for a copy from Epic, the
 * Epic client it signs in with (`epic`: `deploymentId`, `clientId`, `clientSecret`, `productId`).
 */
object RockstarTitleMetadata {
    data class Epic(val deploymentId: String, val clientId: String, val clientSecret: String, val productId: String?)

    data class Metadata(val epic: Epic?)

    /** The metadata file of the title installed in [installDir]; null when it has none. */
    fun find(installDir: File): File? = File(installDir, "title.json").takeIf { it.isFile }

    /** Null when the file doesn't read as metadata. */
    fun parse(file: File): Metadata? = runCatching {
        val json = JSONObject(file.readText())
        Metadata(
            json.optJSONObject("epic")?.let {
                Epic(it.optString("deploymentId"), it.getString("clientId"), it.getString("clientSecret"), it.optString("productId").ifEmpty { null })
            },
        )
    }.getOrNull()
}
