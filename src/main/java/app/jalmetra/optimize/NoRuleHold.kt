package app.jalmetra.optimize

import org.json.JSONException
import org.json.JSONObject

/**
 * Time-limited hold recorded from a next-rung response, optionally tied to the
 * rules version it was issued for. Pure — clock and version come from the caller.
 */
class NoRuleHold(
    val untilMillis: Long,
    private val rulesVersion: String?,
    val status: String,
) {
    /**
     * `true` iff re-entry should be suppressed at [nowMillis] for the signal
     * whose currently-known rules version is [version]. `null` on either
     * side ⇒ cannot prove version change ⇒ treat as same-version.
     */
    fun holds(nowMillis: Long, version: String?): Boolean {
        // Expiry is inclusive: at exactly untilMillis the hold is already over.
        if (nowMillis >= untilMillis) return false
        // A known version that differs lifts the hold before it expires.
        if (rulesVersion != null && version != null && version != rulesVersion) return false
        return true
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("until", untilMillis)
        // JSONObject.NULL keeps the key present; putting a Kotlin null would remove it.
        put("rules_version", rulesVersion ?: JSONObject.NULL)
        put("status", status)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (
            other is NoRuleHold &&
                untilMillis == other.untilMillis &&
                rulesVersion == other.rulesVersion &&
                status == other.status
        )

    override fun hashCode(): Int {
        var h = untilMillis.hashCode()
        h = h * 31 + (rulesVersion?.hashCode() ?: 0)
        h = h * 31 + status.hashCode()
        return h
    }

    override fun toString(): String =
        "NoRuleHold(untilMillis=$untilMillis, rulesVersion=$rulesVersion, status=$status)"

    companion object {
        /**
         * Widened to Long before scaling to avoid Int overflow; e.g. retryAfterSec 60 at now 1_000
         * gives until 61_000.
         */
        fun of(response: NextRungResponse, nowMillis: Long): NoRuleHold = NoRuleHold(
            // Without a retry-after from the server the hold lasts seven days.
            untilMillis = nowMillis +
                (response.retryAfterSec ?: 604800).toLong() * 1_000L,
            rulesVersion = response.effectiveRulesVersion,
            status = response.status,
        )

        fun fromJson(json: JSONObject?): NoRuleHold? {
            // A record without "until" cannot be a hold, so it reads as absent.
            if (json == null || !json.has("until")) return null
            return NoRuleHold(
                untilMillis = json.optLong("until", 0L),
                rulesVersion = json.optStringOrNull("rules_version"),
                status = json.optString("status"),
            )
        }
    }
}
