package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/** The all-ladders state, serialized as versioned JSON. */
data class OptimizeLocalState(
    val activeProfile: OptimizeProfile? = null,
    val profiles: Map<OptimizeProfile, ProfileLadder> = emptyMap(),
    val never: Boolean = false,
    val card: OptimizeCard? = null,
    val suppression: CardSuppression? = null,
    val cardAction: String? = null,
    val entitlement: Entitlement? = null,
    val entitlementCheckedAt: Long = 0L,
    // Locally queued outcome events.
    val outcomeQueue: List<JSONObject> = emptyList(),
    // The next ladder step fetched ahead of time.
    val prefetched: PrefetchedRung? = null,
    // The user prefers the cap rungs (persisted as ladder_prefer = "cap").
    val capPreferred: Boolean = false,
    // Until this (unix millis) time the cap question stays snoozed.
    val capSnoozedUntil: Long = 0L,
    // The rung the cap question was asked about.
    val capQuestionRung: SkippedRung? = null,
    // The rules_version last paired with this game's config.
    val lastRulesVersion: String? = null,
    // The persisted "no rule for this game's plain recipe" hold.
    val noRule: NoRuleHold? = null,
    // Clamped to [-1, +2] when read back, so a corrupted persist can't go out of range.
    val gpuWorkScaling: Double? = null,
    // The rules_version the "leave optimise on?" exit prompt was last asked under.
    val exitAskedRulesVersion: String? = null,
) {
    /**
     * A missing ladder yields a fresh default that is not stored until withLadder is called.
     */
    fun ladder(profile: OptimizeProfile): ProfileLadder =
        profiles[profile] ?: ProfileLadder()

    fun withLadder(profile: OptimizeProfile, ladder: ProfileLadder): OptimizeLocalState =
        copy(profiles = profiles + (profile to ladder))

    /**
     * Null when no ladder is stored for the active profile, unlike ladder(), which returns a
     * default.
     */
    val active: ProfileLadder? get() = activeProfile?.let { profiles[it] }

    fun toJson(): JSONObject = JSONObject().apply {
        put("v", 2)
        // JSONObject.NULL keeps the key present; putting a plain null would remove it.
        put("active_profile", activeProfile?.wireId ?: JSONObject.NULL)
        put("profiles", JSONObject().apply {
            for ((profile, ladder) in profiles) put(profile.wireId, ladder.toJson())
        })
        put("never", never)
        put("card_pending", card?.toJson() ?: JSONObject.NULL)
        put("suppression", suppression?.toJson() ?: JSONObject.NULL)
        put("card_action", cardAction ?: JSONObject.NULL)
        put("entitlement", entitlement?.toJson() ?: JSONObject.NULL)
        put("entitlement_checked_at", entitlementCheckedAt)
        put("outcome_queue", JSONArray().apply { outcomeQueue.forEach { put(it) } })
        // These fields are written only when set, so an omitted key reads back as its default. A
        // capSnoozedUntil of 0 is omitted and reads back as 0.
        if (prefetched != null) put("prefetched", prefetched.toJson())
        if (capPreferred) put("ladder_prefer", "cap")
        if (capSnoozedUntil > 0) put("cap_snoozed_until", capSnoozedUntil)
        if (capQuestionRung != null) put("cap_question_rung", capQuestionRung.toJson())
        if (lastRulesVersion != null) put("last_rules_version", lastRulesVersion)
        if (noRule != null) put("no_rule", noRule.toJson())
        if (gpuWorkScaling != null) put("gpu_work_scaling", gpuWorkScaling)
        if (exitAskedRulesVersion != null) put("exit_asked_rules_version", exitAskedRulesVersion)
    }

    companion object {
        fun fromJson(o: JSONObject): OptimizeLocalState {
            // Only a blob marked v2 or higher that also has "profiles" takes this path. A missing
            // "v" counts as 1, and a v2 blob without "profiles" falls through to fromV1.
            if (o.optInt("v", 1) >= 2 && o.has("profiles")) {
                val profilesJson = o.optJSONObject("profiles") ?: JSONObject()
                val profiles = buildMap {
                    val keys = profilesJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Keys whose profile maps to null are dropped instead of failing the whole
                        // load.
                        val profile = profileOf(key) ?: continue
                        profilesJson.optJSONObject(key)?.let {
                            put(profile, ProfileLadder.fromJson(it))
                        }
                    }
                }
                return OptimizeLocalState(
                    activeProfile = profileOf(o.optStringOrNull("active_profile")),
                    profiles = profiles,
                    never = o.optBoolean("never", false),
                    card = OptimizeCard.fromJson(o.optJSONObject("card_pending")),
                    suppression = CardSuppression.fromJson(o.optJSONObject("suppression")),
                    cardAction = o.optStringOrNull("card_action"),
                    entitlement = Entitlement.fromJson(o.optJSONObject("entitlement")),
                    entitlementCheckedAt = o.optLong("entitlement_checked_at", 0L),
                    outcomeQueue = o.optJSONArray("outcome_queue").objects(),
                    prefetched = PrefetchedRung.fromJson(o.optJSONObject("prefetched")),
                    capPreferred = o.optStringOrNull("ladder_prefer") == "cap",
                    capSnoozedUntil = o.optLong("cap_snoozed_until", 0L),
                    capQuestionRung = o.optJSONObject("cap_question_rung")?.let {
                        SkippedRung.fromJson(it)
                    },
                    lastRulesVersion = o.optStringOrNull("last_rules_version"),
                    noRule = NoRuleHold.fromJson(o.optJSONObject("no_rule")),
                    gpuWorkScaling = o.optDoubleOrNull("gpu_work_scaling")?.coerceIn(-1.0, 2.0),
                    exitAskedRulesVersion = o.optStringOrNull("exit_asked_rules_version"),
                )
            }
            return fromV1(o)
        }

        /**
         * OFF maps to null, so it is never stored as a ladder key or as the active profile.
         */
        private fun profileOf(s: String?): OptimizeProfile? =
            OptimizeProfile.fromWire(s).takeIf { it != OptimizeProfile.OFF }

        /** Migrates a v1 blob into the active profile's ladder. */
        fun fromV1(o: JSONObject): OptimizeLocalState {
            // The queue is read before the profile check so queued events survive either branch.
            val queue = o.optJSONArray("outcome_queue").objects()
            val kept = o.optJSONArray("kept").objects().mapNotNull { KeptRung.fromJson(it) }
            val pending = PendingRung.fromJson(o.optJSONObject("pending"))
            val profile = profileOf(o.optStringOrNull("profile"))
                ?: return OptimizeLocalState(outcomeQueue = queue)
            val status = o.optStringOrNull("last_status")
            val ladder = ProfileLadder(
                state = when {
                    // A v1 "exhausted" status becomes EXHAUSTED only when no rung is pending. A
                    // pending rung keeps the ladder TRYING.
                    status == "exhausted" && pending == null -> LadderState.EXHAUSTED
                    else -> LadderState.TRYING
                },
                kept = kept,
                pending = pending,
                tried = o.optJSONArray("tried").objects().mapNotNull { TriedRung.fromJson(it) },
                baselineOverride = Metrics.fromJson(o.optJSONObject("baseline_override")),
                lastStatus = status,
            )
            return OptimizeLocalState(
                activeProfile = profile, profiles = mapOf(profile to ladder),
                outcomeQueue = queue,
            )
        }
    }
}

/**
 * The step a settings rung (`cfg.` id) refers to: the object's `step` field when present,
 * otherwise the number after a trailing `.s` in the rung id.
 */
private val SETTINGS_STEP = Regex("\\.s(\\d+)$")

/**
 * Ids without the "cfg." prefix never have a settings step, even when the object carries a `step`
 * field.
 */
internal fun settingsStep(rungId: String, json: JSONObject?): Int? {
    if (!rungId.startsWith("cfg.")) return null
    // An explicit `step` field wins over the `.s` suffix, so "cfg.x.s2" with step 5 gives 5.
    json?.optIntOrNull("step")?.let { return it }
    return SETTINGS_STEP.find(rungId)?.groupValues?.get(1)?.toIntOrNull()
}

/**
 * Stable JSON text: object keys are sorted at every level, so the order fields arrive in
 * doesn't change the output.
 */
internal fun canonicalJson(o: Any?): String = when (o) {
    // A Kotlin null and the JSON null both print as null, so they produce the same text.
    null, JSONObject.NULL -> "null"
    is JSONObject -> o.keys().asSequence().sorted().joinToString(",", "{", "}") { k ->
        JSONObject.quote(k) + ":" + canonicalJson(o.opt(k))
    }
    is JSONArray -> (0 until o.length()).joinToString(",", "[", "]") { canonicalJson(o.opt(it)) }
    is String -> JSONObject.quote(o)
    else -> o.toString()
}
