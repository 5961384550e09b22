package app.jalmetra.service.ubisoft

import org.json.JSONObject

/**
 * Records what's been written to a Ubisoft title's install directory.
 *
 * @property productId Ubisoft product id.
 * @property uplayId Ubisoft UPLAY id (defaults to [productId] when not stored).
 * @property manifestId install branch manifest id.
 * @property language exact language selected, or null when none.
 * @property gameVersion Product build version string, shown as the installed version.
 * @property installBytes installed payload bytes, shown as install size.
 */
data class UbisoftInstallRecord(
    val productId: Long,
    val uplayId: Long,
    val manifestId: String,
    val language: String?,
    val gameVersion: String,
    val installBytes: Long,
) {
    /**
     * A null language is stored as "", and fromJson reads "" back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("productId", productId)
        .put("uplayId", uplayId)
        .put("manifestId", manifestId)
        .put("language", language ?: "")
        .put("gameVersion", gameVersion)
        .put("installBytes", installBytes)

    companion object {
        // A missing productId or manifestId throws. A missing gameVersion reads as "",
        // installBytes as 0, and uplayId falls back to productId.
        fun fromJson(json: JSONObject): UbisoftInstallRecord = UbisoftInstallRecord(
            productId = json.getLong("productId"),
            uplayId = json.optLong("uplayId", json.getLong("productId")),
            manifestId = json.getString("manifestId"),
            language = json.optString("language").takeIf { it.isNotEmpty() },
            gameVersion = json.optString("gameVersion"),
            installBytes = json.optLong("installBytes"),
        )
    }
}
