package app.jalmetra.optimize

import org.json.JSONObject

data class NextRungResponse(
    val status: String,
    val messageId: String?,
    val rung: Rung?,
    /** Entitlement, parsed by [Entitlement.fromJson]. */
    val entitlement: Entitlement? = null,
    /** Top-level rules version; see [effectiveRulesVersion]. */
    private val rulesVersion: String? = null,
    // Top-level retry_after_s. A negative value reads as null.
    val retryAfterSec: Int? = null,
    // Top-level verdict_server; a parse failure reads as null.
    val verdictServer: ServerVerdict? = null,
    /** Top-level expected block. */
    val expected: OptimizeEvidence.Expected? = null,
) {
    /**
     * True only for these two statuses. Any other status, including an unrecognised one, reads as
     * false.
     */
    val hasNothing: Boolean get() = status == "no_rule" || status == "not_settings"

    /** Effective serving version: top-level field, else the rung's own. */
    val effectiveRulesVersion: String? get() = rulesVersion ?: rung?.rulesVersion

    companion object {
        /** Absent objects read as null via optJSONObject. */
        fun parse(o: JSONObject): NextRungResponse {
            val retryAfter = o.optIntOrNull("retry_after_s")
            return NextRungResponse(
                status = o.optString("status"),
                messageId = o.optStringOrNull("message_id"),
                rung = Rung.parse(o.optJSONObject("rung")),
                entitlement = Entitlement.fromJson(o.optJSONObject("entitlement")),
                rulesVersion = o.optStringOrNull("rules_version"),
                retryAfterSec = retryAfter?.takeIf { it >= 0 },
                verdictServer = runCatching { ServerVerdict.parse(o.optJSONObject("verdict_server")) }.getOrNull(),
                expected = OptimizeEvidence.Expected.parse(o.optJSONObject("expected")),
            )
        }
    }
}
