package app.jalmetra.optimize

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * Server-driven entitlement used for the in-app paywall and quota gating.
 *
 * Two quota systems coexist:
 *  - **trial** (state="trial"): lifetime game counter
 *    (`trial_games_used` vs `trial_games_limit`).
 *  - **member** (state="member"): optional per-period counter
 *    (`games_used` vs `games_quota`, resets at `period_resets_at`).
 *    The `tier` string distinguishes the member plans.
 */
data class Entitlement(
    /** "member" | "trial". */
    val state: String,
    /** Trial counter (lifetime). */
    private val trialGamesUsed: Int,
    /** Trial limit. */
    val trialGamesLimit: Int,
    /** Subscription tier, or null when the server sends none. */
    val tier: String?,
    /** Per-period counter; null when absent. Resets at [periodResetsAt]. */
    private val gamesUsed: Int?,
    /** Per-period limit; null when absent or explicitly null. Disambiguated via [quotaUnlimited] and [tier]. */
    private val gamesQuota: Int?,
    /**
     * True iff the server explicitly returned `games_quota: null`,
     * separating missing quota fields from unlimited quotas.
     */
    private val quotaUnlimited: Boolean,
    /** Unix epoch **milliseconds** of the next period reset. */
    val periodResetsAt: Long?,
) {
    /** True iff the state is "member". */
    val isMember: Boolean get() = state == "member"

    /**
     * Plan envelope for the in-app paywall, bucketed from quota and tier:
     *   • explicit null quota or an unlimited tier → UNLIMITED
     *   • monthly tier                             → MONTHLY
     *   • free tier                                → FREE
     *   • member with a quota                      → MONTHLY
     *   • member without a quota                   → UNLIMITED
     *   • otherwise                                → FREE
     */
    enum class Plan { FREE, MONTHLY, UNLIMITED }

    val plan: Plan
        get() {
            // Tier matching ignores case; the tier sets below hold lowercase values only.
            val normalizedTier = tier?.lowercase()
            return when {
                // An explicit null quota wins over any tier, so a monthly tier sent with
                // games_quota null still renders UNLIMITED.
                quotaUnlimited || normalizedTier in UNLIMITED_TIERS -> Plan.UNLIMITED
                normalizedTier in MONTHLY_TIERS -> Plan.MONTHLY
                normalizedTier in FREE_TIERS -> Plan.FREE
                // Only reached for tiers in none of the sets, or no tier. Such a member is MONTHLY
                // when it has a quota, otherwise UNLIMITED. A non-member always falls to FREE.
                isMember -> if (gamesQuota != null) Plan.MONTHLY else Plan.UNLIMITED
                else -> Plan.FREE
            }
        }

    /** Games used for the current envelope. Period counter when present, trial counter otherwise; never negative. */
    val used: Int get() = (gamesUsed ?: trialGamesUsed).coerceAtLeast(0)

    /**
     * Per-envelope game limit. Period quota when present and positive,
     * [limitOrDefault] otherwise.
     */
    val quota: Int get() = gamesQuota?.takeIf { it > 0 } ?: limitOrDefault()

    /**
     * Keys mirror fromJson, and null fields are omitted so they read back as null. A reset time
     * below 100_000_000_000 ms would be multiplied by 1000 on the way back in.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("state", state)
        put("trial_games_used", trialGamesUsed)
        put("trial_games_limit", trialGamesLimit)
        if (tier != null) put("tier", tier)
        if (gamesUsed != null) put("games_used", gamesUsed)
        when {
            // Writing an explicit null keeps quotaUnlimited across a round trip; omitting the key
            // would read back as a missing quota.
            quotaUnlimited -> put("games_quota", JSONObject.NULL)
            gamesQuota != null -> put("games_quota", gamesQuota)
        }
        if (periodResetsAt != null) put("period_resets_at", periodResetsAt)
    }

    companion object {
        /** Tiers that render as unlimited. */
        private val UNLIMITED_TIERS = setOf("unlimited", "optimize_unlimited", "pro", "patron")

        /** Tiers that render with the monthly-plan UI. */
        private val MONTHLY_TIERS = setOf("monthly", "optimize_basic", "basic")

        /** Free-tier values that should NOT render the unlimited banner even when a quota row exists. */
        private val FREE_TIERS = setOf("free", "trial", "none")

        /**
         * Parse the host JSON into an [Entitlement]. Returns null if the
         * payload has neither a state field nor a tier field.
         */
        fun fromJson(obj: JSONObject?): Entitlement? {
            // A null object and an object with neither state nor tier both yield null.
            if (obj == null) return null
            val tier = obj.optStringOrNull("tier")
            // When state is absent it is derived from tier: "Free" becomes "trial", any other tier
            // becomes "member".
            val rawState = obj.optStringOrNull("state") ?: when {
                tier == null -> null
                tier.lowercase() in FREE_TIERS -> "trial"
                else -> "member"
            } ?: return null
            // Missing trial counters default to 0.
            return Entitlement(
                state = rawState,
                trialGamesUsed = obj.optIntOrNull("trial_games_used") ?: 0,
                trialGamesLimit = obj.optIntOrNull("trial_games_limit") ?: 0,
                tier = tier,
                gamesUsed = obj.optIntOrNull("games_used"),
                gamesQuota = obj.optIntOrNull("games_quota"),
                quotaUnlimited = obj.has("games_quota") && obj.isNull("games_quota"),
                periodResetsAt = obj.resetsAt(),
            )
        }

        /**
         * Parse the `period_resets_at` field tolerantly. The value may be:
         *  - null/missing → null
         *  - a **number** or **numeric string**: values below 1e11 are taken as
         *    epoch seconds, anything larger as epoch ms
         *  - an ISO-8601 instant, offset date-time or plain date (UTC midnight)
         *
         * Returns null on anything else.
         */
        private fun JSONObject.resetsAt(): Long? {
            // An absent key and an explicit null both give no reset time.
            if (!has("period_resets_at") || isNull("period_resets_at")) return null
            // The 100_000_000_000 threshold splits seconds from ms: 1_700_000_000 becomes
            // 1_700_000_000_000, while 1_700_000_000_000 stays unchanged.
            return when (val raw = opt("period_resets_at")) {
                is Number -> raw.toLong().let { if (it < 100_000_000_000L) it * 1000L else it }
                else -> {
                    // Numeric strings follow the same threshold. Other text is tried as an
                    // instant, then an offset date-time, then a plain date.
                    val s = raw.toString()
                    s.toLongOrNull()?.let { if (it < 100_000_000_000L) it * 1000L else it }
                        ?: runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
                        ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
                        ?: runCatching {
                            // A plain date means midnight UTC, not the device zone.
                            LocalDate.parse(s)
                                .atStartOfDay(ZoneOffset.UTC)
                                .toInstant()
                                .toEpochMilli()
                        }.getOrNull()
                }
            }
        }
    }
}
