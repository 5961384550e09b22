/*
 * Round-trips one tried rung through JSON; the reason is stored as judge_reason and written only
 * when non-null.
 */
package app.jalmetra.optimize

import org.json.JSONObject

data class TriedRung(val rungId: String, val version: String, val result: String, private val reason: String? = null) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("result", result)
        reason?.let { put("judge_reason", it) }
    }

    companion object {
        fun fromJson(o: JSONObject): TriedRung? {
            // Without rung_id no record is built; a missing version reads back as an empty string.
            val rungId = o.optStringOrNull("rung_id") ?: return null
            return TriedRung(
                rungId = rungId,
                version = o.optStringOrNull("version") ?: "",
                result = o.optString("result"),
                reason = o.optStringOrNull("judge_reason"),
            )
        }
    }
}
