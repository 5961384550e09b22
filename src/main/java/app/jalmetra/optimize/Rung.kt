/*
 * Turns a server rung object into a typed Rung that also keeps the source object in raw. parse is
 * the entry point: it rejects input lacking rung_id, fills absent scalars with defaults and parses
 * each lever through Lever.parse. isExpired then checks the parsed expiry against a clock value
 * that the caller supplies.
 */
package app.jalmetra.optimize

import java.time.Instant
import org.json.JSONObject

/**
 * A rung parsed from the wire. [raw] is the original wire object.
 */
class Rung(
    val raw: JSONObject,
    val rungId: String,
    val version: String,
    private val profile: String,
    private val cls: String?,
    val leverClasses: List<String>,
    val order: Int,
    private val remaining: Int,
    val isFpsCap: Boolean,
    val outcome: String?,
    val visualCostId: String?,
    val visualCostEn: String?,
    val levers: List<Lever>,
    private val expiresAtMillis: Long?,
    val relative: Boolean,
    val rulesVersion: String?,
    val askFirst: Boolean?,
    val recovery: Boolean,
) {
    /**
     * A rung with no expiry, or with an expires_at that Instant.parse rejected, never expires. The
     * check is strict, so a nowMillis equal to the expiry still counts as live.
     */
    fun isExpired(nowMillis: Long): Boolean = expiresAtMillis != null && nowMillis > expiresAtMillis

    companion object {
        /** Returns null when the wire object is missing or unusable (no rung_id). */
        fun parse(o: JSONObject?): Rung? {
            if (o == null) return null
            // rung_id is the only field whose absence rejects the rung.
            val rungId = o.optStringOrNull("rung_id") ?: return null
            val version = o.optStringOrNull("version").orEmpty()
            // relative is forced false when recovery is set, so relative=true with recovery=true
            // gives false. askFirst stays null when ask_first is absent or JSON null, which keeps
            // "unset" apart from false.
            return Rung(
                raw = o,
                rungId = rungId,
                version = version,
                profile = o.optString("profile"),
                cls = o.optStringOrNull("class"),
                leverClasses = o.optJSONArray("lever_classes").strings(),
                order = o.optInt("order", 0),
                remaining = o.optInt("remaining", 0),
                isFpsCap = o.optBoolean("is_fps_cap", false),
                outcome = o.optStringOrNull("outcome"),
                visualCostId = o.optStringOrNull("visual_cost_id"),
                visualCostEn = o.optStringOrNull("visual_cost_en"),
                levers = o.optJSONArray("levers").objects().map { Lever.parse(it) },
                expiresAtMillis = o.optStringOrNull("expires_at")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
                relative = o.optBoolean("relative", false) && !o.optBoolean("recovery", false),
                rulesVersion = o.optStringOrNull("rules_version"),
                askFirst = if (o.has("ask_first") && !o.isNull("ask_first")) o.optBoolean("ask_first") else null,
                recovery = o.optBoolean("recovery", false),
            )
        }
    }
}
