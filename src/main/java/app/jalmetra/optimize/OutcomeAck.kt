package app.jalmetra.optimize

import org.json.JSONObject

data class OutcomeAck(
    val ok: Boolean,
    val entitlement: Entitlement?,
    val judgement: ServerJudgement?
) {
    companion object {
        /**
         * A null object reads as not ok. Only judgement parsing is guarded, so an entitlement
         * failure still propagates.
         */
        fun parse(obj: JSONObject?): OutcomeAck = OutcomeAck(
            ok = obj?.optBoolean("ok", false) ?: false,
            entitlement = Entitlement.fromJson(obj?.optJSONObject("entitlement")),
            // Fail-open: a malformed judgement block yields no judgement instead of failing
            // the whole ack.
            judgement = runCatching {
                ServerJudgement.parse(obj?.optJSONObject("judgement_server"))
            }.getOrNull()
        )
    }
}
