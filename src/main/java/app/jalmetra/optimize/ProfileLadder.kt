package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-game ladder state, serialised to and from JSON.
 */
data class ProfileLadder(
    val state: LadderState = LadderState.IDLE,
    val kept: List<KeptRung> = emptyList(),
    val pending: PendingRung? = null,
    val tried: List<TriedRung> = emptyList(),
    val noChangeStreak: Int = 0,
    val baselineOverride: Metrics? = null,
    val lastStatus: String? = null,
    val skipped: List<SkippedRung> = emptyList(),
    val quietEnd: Boolean = false,
    val filesRechecked: Boolean = false,
) {
    fun repeats(rung: Rung): Boolean = repeatReason(rung) != null

    /** Why handing back `rung` would repeat a trial already kept/tried/skipped, or null if it is
     *  new. A {@code file_missing} trial is excluded from the tried checks. Checked in order:
     *   • a version already kept or tried;
     *   • an id already kept/tried/skipped;
     *   • the same settings step on another id (not applied to recovery rungs);
     *   • the same levers as a kept rung. */
    fun repeatReason(rung: Rung): String? {
        // A file_missing trial is left out, so a rung whose file was absent can be offered again
        // once the file is there.
        val seen = tried.filter { it.result != "file_missing" }
        // An empty version skips this check; otherwise every rung without a version would count as
        // a repeat of the first.
        if (rung.version.isNotEmpty() &&
            (kept.any { it.version == rung.version } || seen.any { it.version == rung.version })
        ) return "version ${rung.version} already kept/tried"
        if (kept.any { it.rungId == rung.rungId }) return "already kept"
        if (seen.any { it.rungId == rung.rungId }) return "already tried"
        if (skipped.any { it.rungId == rung.rungId }) return "already skipped"
        val step = settingsStep(rung.rungId, rung.raw)
        // Recovery rungs may revisit a settings step that was already kept, tried or skipped.
        if (step != null && !rung.recovery) {
            if (kept.any { settingsStep(it.rungId, it.rung) == step }) return "step $step already kept"
            // Tried and skipped entries pass only their id, so their step comes from the id alone.
            if (seen.any { settingsStep(it.rungId, null) == step }) return "step $step already tried"
            if (skipped.any { settingsStep(it.rungId, null) == step }) return "step $step already skipped"
        }
        // Same levers under a different id: compare the canonical levers array with each kept rung.
        val levers = canonicalJson(rung.raw.optJSONArray("levers"))
        // A kept entry with no stored rung never counts as a lever match.
        val dupOfKept = kept.any { k ->
            k.rung?.let { canonicalJson(it.optJSONArray("levers")) == levers } ?: false
        }
        if (dupOfKept) return "same levers already kept"
        return null
    }

    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("state", state.wireId)
        o.put("kept", JSONArray().also { a -> kept.forEach { a.put(it.toJson()) } })
        o.put("pending", pending?.toJson() ?: JSONObject.NULL)
        o.put("tried", JSONArray().also { a -> tried.forEach { a.put(it.toJson()) } })
        o.put("no_change_streak", noChangeStreak)
        o.put("baseline_override", baselineOverride?.toJson() ?: JSONObject.NULL)
        // The optional fields below are left out when at their default; fromJson reads a missing
        // key back as that same default.
        if (lastStatus != null) o.put("last_status", lastStatus)
        if (skipped.isNotEmpty()) o.put("skipped", JSONArray().also { a -> skipped.forEach { a.put(it.toJson()) } })
        if (quietEnd) o.put("quiet_end", true)
        if (filesRechecked) o.put("files_rechecked", true)
        return o
    }

    companion object {
        /**
         * Entries that fail to parse are dropped through mapNotNull rather than failing the whole
         * ladder.
         */
        fun fromJson(o: JSONObject): ProfileLadder = ProfileLadder(
            state = LadderState.fromWire(o.optStringOrNull("state")),
            kept = o.optJSONArray("kept").objects().mapNotNull { KeptRung.fromJson(it) },
            pending = PendingRung.fromJson(o.optJSONObject("pending")),
            tried = o.optJSONArray("tried").objects().mapNotNull { TriedRung.fromJson(it) },
            noChangeStreak = o.optInt("no_change_streak", 0),
            baselineOverride = Metrics.fromJson(o.optJSONObject("baseline_override")),
            lastStatus = o.optStringOrNull("last_status"),
            skipped = o.optJSONArray("skipped").objects().mapNotNull { SkippedRung.fromJson(it) },
            quietEnd = o.optBoolean("quiet_end", false),
            filesRechecked = o.optBoolean("files_rechecked", false),
        )
    }
}
