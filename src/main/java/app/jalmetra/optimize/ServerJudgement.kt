/*
 * Parses the server's judgement of a change, accepting only a known result string. It passes the
 * reason, the card kind and the deltas object through unchanged.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Server judgement. Only results listed in [RESULTS] are recognized.
 */
data class ServerJudgement(
    val result: String,
    val reason: String?,
    val afterCardKind: String?,
    val deltas: JSONObject?,
) {
    companion object {
        private val RESULTS = setOf("helped", "no_change", "worse", "crash", "not_comparable")

        fun parse(o: JSONObject?): ServerJudgement? {
            if (o == null) return null
            val result = o.optStringOrNull("result") ?: return null
            // An unrecognised result such as "better" rejects the whole judgement, not just that
            // field, and the match is case-sensitive.
            if (result !in RESULTS) return null
            return ServerJudgement(
                result = result,
                reason = o.optStringOrNull("reason"),
                afterCardKind = o.optStringOrNull("after_card_kind"),
                deltas = o.optJSONObject("deltas"),
            )
        }
    }
}
