/*
 * Holds one kept ladder rung and round-trips it through a snake_case JSON object. toJson always
 * writes the core fields and omits optional ones when they are null, false or not positive.
 * fromJson reads them back with matching defaults, so an omitted field returns to its default
 * value.
 */
package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

data class KeptRung(
    val rungId: String,
    val version: String,
    private val order: Int,
    private val leverClasses: List<String>,
    val appliedAt: Long,
    val levers: List<JSONObject>,
    val baseline: Metrics?,
    private val visualCostId: String? = null,
    private val visualCostEn: String? = null,
    val rung: JSONObject? = null,
    val applied: Boolean = true,
    /** Metrics recorded before this rung was applied; null when none were stored. */
    val before: Metrics? = null,
    /** Number of resets recorded for this rung; only serialized when positive. */
    val resetCount: Int = 0,
    /** Marks this rung as unstable; only serialized when true. */
    val unstable: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("order", order)
        put("lever_classes", JSONArray(leverClasses))
        put("applied_at", appliedAt)
        put("levers", JSONArray().apply { levers.forEach { put(it) } })
        // Unlike the visual cost fields, a missing baseline is still written, as an explicit JSON
        // null, so the "baseline" key is always present.
        put("baseline", baseline?.toJson() ?: JSONObject.NULL)
        if (visualCostId != null) put("visual_cost_id", visualCostId)
        if (visualCostEn != null) put("visual_cost_en", visualCostEn)
        if (rung != null) put("rung", rung)
        // This field is always written, while fromJson treats a missing key as true, matching the
        // constructor default.
        put("applied", applied)
        if (before != null) put("before", before.toJson())
        // A zero count is omitted and reads back as 0 through the optInt default in fromJson.
        if (resetCount > 0) put("reset_count", resetCount)
        if (unstable) put("unstable", true)
    }

    companion object {
        /** Null when "rung_id" is missing. */
        fun fromJson(o: JSONObject): KeptRung? {
            // When the id is absent, no other field is parsed; "order" and "applied_at" fall back
            // to 0 and "applied" to true.
            val rungId = o.optStringOrNull("rung_id") ?: return null
            return KeptRung(
                rungId = rungId,
                version = o.optStringOrNull("version") ?: "",
                order = o.optInt("order", 0),
                leverClasses = o.optJSONArray("lever_classes").strings(),
                appliedAt = o.optLong("applied_at", 0L),
                levers = o.optJSONArray("levers").objects(),
                baseline = Metrics.fromJson(o.optJSONObject("baseline")),
                visualCostId = o.optStringOrNull("visual_cost_id"),
                visualCostEn = o.optStringOrNull("visual_cost_en"),
                rung = o.optJSONObject("rung"),
                applied = o.optBoolean("applied", true),
                before = Metrics.fromJson(o.optJSONObject("before")),
                resetCount = o.optInt("reset_count", 0),
                unstable = o.optBoolean("unstable", false),
            )
        }
    }
}
