package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * A rung fetched in the background ahead of time, together with the context it was fetched under.
 * [toJson] / [fromJson] round-trip the on-disk shape.
 */
data class PrefetchedRung(
    val rung: Rung,
    /** `System.currentTimeMillis()` at fetch. */
    val fetchedAt: Long,
    /** The profile it was fetched for. */
    private val profile: OptimizeProfile,
    private val key: PrefetchKey,
    /** The applied rung ids of the keep set it was fetched under. */
    private val kept: List<String>,
    /** Rules fingerprint, or null when unknown. */
    val rulesVersion: String?,
    /** True when the user was already asked about this FPS-cap rung. */
    val capAsked: Boolean,
) {
    /** True when the fingerprint is unknown or differs from a known current one. */
    fun staleRules(currentRules: String?): Boolean =
        rulesVersion == null || (currentRules != null && rulesVersion != currentRules)

    /**
     * Whether this prefetch may be promoted onto a live game right now: it must be at most seven
     * days old, match the current rules, profile, key and keep set, not be an FPS cap the user still
     * has to be asked about, not be expired, not have been tried already in this exact version
     * (unless that try found the file missing), and not repeat a ladder entry.
     */
    fun isUsable(
        now: Long,
        profile: OptimizeProfile,
        key: PrefetchKey,
        ladder: ProfileLadder,
        currentRules: String?,
    ): Boolean =
        (now - fetchedAt) in 0L..604_800_000L &&
            !staleRules(currentRules) &&
            (!rung.isFpsCap || capAsked || rung.askFirst == false) &&
            !rung.isExpired(now) &&
            this.profile == profile &&
            this.key == key &&
            kept == keptIds(ladder) &&
            ladder.tried.none { r ->
                r.rungId == rung.rungId &&
                    r.version == rung.version &&
                    r.result != "file_missing"
            } &&
            !ladder.repeats(rung)

    /**
     * Writes the on-disk shape that fromJson reads back; field names must stay in step with it.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        // Stored in raw form so fromJson can hand it back to Rung.parse.
        put("rung", rung.raw)
        put("fetched_at", fetchedAt)
        put("profile", profile.wireId)
        put("executable_path", key.executablePath)
        put("dxwrapper", key.dxwrapper)
        put("fps_limit", key.fpsLimit)
        // Order is kept, because isUsable compares this list with keptIds by ordered equality.
        put("kept", JSONArray(kept))
        // Omitted when null; fromJson then reads null again, which staleRules treats as stale.
        rulesVersion?.let { put("rules_version", it) }
        // Written only when true, since a missing flag reads back as false.
        if (capAsked) put("cap_asked", true)
    }

    companion object {
        /** The ids of [ladder]'s applied keep-set entries, in keep order. */
        fun keptIds(ladder: ProfileLadder): List<String> =
            ladder.kept.filter { it.applied }.map { it.rungId }

        fun fromJson(json: JSONObject?): PrefetchedRung? {
            if (json == null) return null
            // A rung that fails to parse drops the whole record.
            val rung = Rung.parse(json.optJSONObject("rung")) ?: return null
            // A record for the OFF profile is rejected, not restored.
            val profile = OptimizeProfile.fromWire(
                json.optStringOrNull("profile"),
            ).takeUnless { it == OptimizeProfile.OFF } ?: return null
            // A missing fetched_at becomes 0, so now - 0 far exceeds 604,800,000 ms (seven days)
            // and isUsable fails.
            return PrefetchedRung(
                rung = rung,
                fetchedAt = json.optLong("fetched_at", 0L),
                profile = profile,
                key = PrefetchKey(
                    executablePath = json.optString("executable_path"),
                    dxwrapper = json.optString("dxwrapper"),
                    fpsLimit = json.optInt("fps_limit", 0),
                ),
                kept = json.optJSONArray("kept").strings(),
                rulesVersion = json.optStringOrNull("rules_version"),
                capAsked = json.optBoolean("cap_asked", false),
            )
        }
    }
}
