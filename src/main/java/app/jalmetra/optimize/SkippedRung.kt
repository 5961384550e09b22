/*
 * Records a skipped rung with its reason and round-trips it through JSON under the rung_id,
 * version and reason keys.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/** A rung that was skipped, together with the reason. */
data class SkippedRung(
    val rungId: String,
    val version: String,
    private val reason: String,
) {
    fun toJson() = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("reason", reason)
    }

    companion object {
        fun fromJson(o: JSONObject): SkippedRung? {
            val id = o.optStringOrNull("rung_id") ?: return null
            // Only rung_id is required. A missing version or reason is read back as an empty
            // string.
            return SkippedRung(id, o.optStringOrNull("version").orEmpty(), o.optStringOrNull("reason").orEmpty())
        }
    }
}
