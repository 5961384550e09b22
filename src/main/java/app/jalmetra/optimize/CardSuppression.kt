package app.jalmetra.optimize

import org.json.JSONObject

/**
 * A suppression of a card until [untilMillis], with the [metrics] it was suppressed at.
 */
data class CardSuppression(
    val untilMillis: Long,
    val metrics: Metrics?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("until", untilMillis)
        // A null metrics is written as JSON null, which optJSONObject reads back as null.
        put("metrics", metrics?.toJson() ?: JSONObject.NULL)
    }

    companion object {
        fun fromJson(o: JSONObject?): CardSuppression? {
            // Without "until" there is no suppression at all, rather than one that ended at zero.
            if (o == null || !o.has("until")) return null
            return CardSuppression(
                untilMillis = o.optLong("until", 0L),
                metrics = Metrics.fromJson(o.optJSONObject("metrics")),
            )
        }
    }
}
