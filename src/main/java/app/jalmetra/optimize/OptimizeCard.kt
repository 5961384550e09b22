package app.jalmetra.optimize

import org.json.JSONObject

/**
 * One card in the optimize journal. A flat model tagged by [kind], with one
 * type for every event instead of a class per event.
 *
 * Every field beyond [kind]/[at] is nullable; which fields are populated
 * depends on [kind].
 */
data class OptimizeCard(
    val kind: String,
    val at: Long,
    val gameName: String? = null,
    val profile: OptimizeProfile? = null,
    val cls: String? = null,
    val rungId: String? = null,
    val outcome: String? = null,
    val fpsGainPct: Int? = null,
    val stutterDropPct: Int? = null,
    val metrics: Metrics? = null,
    val capFps: Int? = null,
    val before: Metrics? = null,
    val unverified: Boolean = false,
    val serverDeltas: JSONObject? = null,
    val expectedFps: Int? = null,
    val nothingNext: Boolean = false,
) {
    /**
     * Null fields are left out entirely, and fromJson reads absent keys back as null, so the keys
     * here must stay in step with fromJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        put("at", at)
        gameName?.let { put("game_name", it) }
        profile?.let { put("profile", it.wireId) }
        cls?.let { put("class", it) }
        rungId?.let { put("rung_id", it) }
        outcome?.let { put("outcome", it) }
        fpsGainPct?.let { put("fps_gain_pct", it) }
        stutterDropPct?.let { put("stutter_drop_pct", it) }
        metrics?.let { put("metrics", it.toJson()) }
        capFps?.let { put("cap_fps", it) }
        before?.let { put("before", it.toJson()) }
        // Flags are written only when true, because fromJson treats a missing flag as false.
        if (unverified) put("unverified", true)
        serverDeltas?.let { put("server_deltas", it) }
        expectedFps?.let { put("expected_fps", it) }
        if (nothingNext) put("nothing_next", true)
    }

    companion object {
        fun fromJson(json: JSONObject?): OptimizeCard? {
            if (json == null) return null
            // A card without a "kind" string cannot be typed, so the whole card is rejected as
            // null.
            val kind = json.optStringOrNull("kind") ?: return null
            // A missing timestamp reads as 0 rather than rejecting the card.
            val at = json.optLong("at", 0L)
            // Any profile that parses to OFF is stored as null, so a card saved with OFF comes
            // back with no profile.
            return OptimizeCard(
                kind = kind,
                at = at,
                gameName = json.optStringOrNull("game_name"),
                profile = json.optStringOrNull("profile")
                    ?.let { OptimizeProfile.fromWire(it) }
                    ?.takeIf { it != OptimizeProfile.OFF },
                cls = json.optStringOrNull("class"),
                rungId = json.optStringOrNull("rung_id"),
                outcome = json.optStringOrNull("outcome"),
                fpsGainPct = json.optIntOrNull("fps_gain_pct"),
                stutterDropPct = json.optIntOrNull("stutter_drop_pct"),
                metrics = Metrics.fromJson(json.optJSONObject("metrics")),
                capFps = json.optIntOrNull("cap_fps"),
                before = Metrics.fromJson(json.optJSONObject("before")),
                unverified = json.optBoolean("unverified", false),
                serverDeltas = json.optJSONObject("server_deltas"),
                expectedFps = json.optIntOrNull("expected_fps"),
                nothingNext = json.optBoolean("nothing_next", false),
            )
        }
    }

    // Compare by content, so a freshly parsed copy of a saved card equals the
    // in-memory original.
    override fun equals(other: Any?): Boolean =
        other is OptimizeCard &&
            copy(serverDeltas = null).fields() == other.copy(serverDeltas = null).fields() &&
            serverDeltas?.toString() == other.serverDeltas?.toString()

    /**
     * serverDeltas is left out of the hash because JSONObject hashes by identity. Equal cards
     * still hash alike, since equals also requires the rest of the fields to match.
     */
    override fun hashCode(): Int = copy(serverDeltas = null).fields().hashCode()

    /** Everything [equals]/[hashCode] compare, minus [serverDeltas] (a [JSONObject]
     *  — compared by [JSONObject.toString] instead, since its own equals is
     *  identity-based). */
    private fun fields() = listOf(
        kind, at, gameName, profile, cls, rungId, outcome, fpsGainPct, stutterDropPct,
        metrics, capFps, before, unverified, expectedFps, nothingNext,
    )
}
