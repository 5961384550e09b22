package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * A rung that is applied and on trial but not yet judged. toJson and fromJson round-trip it, and
 * the wire keys are snake_case.
 */
data class PendingRung(
    val rung: Rung,
    private val appliedAt: Long,
    val baseline: Metrics?,
    val shortSessions: Int,
    val levers: List<JSONObject>,
    val revert: String? = null,
    val appliedOps: Int? = null,
    val skippedOps: Int? = null,
    /** Start of the current candidate trial. */
    val trialStartedAt: Long? = null,
    private val unjudged: Int = 0,
    val noWindowStarts: Int = 0,
    /** The apply-detail object from the applier's result. Wire key: "apply_detail". */
    val applyDetail: JSONObject? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung", rung.raw)
        put("applied_at", appliedAt)
        // Written as JSONObject.NULL because put with a Kotlin null removes the key in org.json.
        put("baseline", baseline?.toJson() ?: JSONObject.NULL)
        put("short_sessions", shortSessions)
        put("levers", JSONArray().apply { levers.forEach { put(it) } })
        if (revert != null) put("revert", revert)
        if (appliedOps != null) put("applied_ops", appliedOps)
        if (skippedOps != null) put("skipped_ops", skippedOps)
        // Omitted when unknown so absence reads null on parse.
        if (trialStartedAt != null) put("trial_started_at", trialStartedAt)
        // Omitted at 0. On parse, absence reads back as 0, so the value round-trips.
        if (unjudged > 0) put("unjudged", unjudged)
        // Omitted at 0.
        if (noWindowStarts > 0) put("no_window_starts", noWindowStarts)
        if (applyDetail != null) put("apply_detail", applyDetail)
    }

    /**
     * Only rung identity, levers, appliedAt and baselines carry over: the trial's [metrics] become
     * the kept rung's baseline, and this rung's baseline is kept as what stood before it. Trial
     * counters, revert, op counts and apply detail are dropped.
     */
    fun toKept(metrics: Metrics?): KeptRung = KeptRung(
        rungId = rung.rungId,
        version = rung.version,
        order = rung.order,
        leverClasses = rung.leverClasses,
        appliedAt = appliedAt,
        levers = levers,
        baseline = metrics,
        visualCostId = rung.visualCostId,
        visualCostEn = rung.visualCostEn,
        rung = rung.raw,
        before = baseline
    )

    companion object {
        fun fromJson(obj: JSONObject?): PendingRung? {
            if (obj == null) return null
            // A missing or unparseable rung discards the whole pending rung.
            val rung = Rung.parse(obj.optJSONObject("rung")) ?: return null
            return PendingRung(
                rung = rung,
                appliedAt = obj.optLong("applied_at", 0),
                baseline = Metrics.fromJson(obj.optJSONObject("baseline")),
                shortSessions = obj.optInt("short_sessions", 0),
                levers = obj.optJSONArray("levers").objects(),
                revert = obj.optStringOrNull("revert"),
                appliedOps = obj.optIntOrNull("applied_ops"),
                skippedOps = obj.optIntOrNull("skipped_ops"),
                trialStartedAt = obj.optLongOrNull("trial_started_at"),
                unjudged = obj.optInt("unjudged", 0),
                noWindowStarts = obj.optInt("no_window_starts", 0),
                // Absent apply detail reads as null.
                applyDetail = obj.optJSONObject("apply_detail")
            )
        }
    }
}
