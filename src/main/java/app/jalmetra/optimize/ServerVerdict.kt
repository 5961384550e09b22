package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Verdict sent by the server. [confidence] is clamped to 0..1 and a suggested
 * profile of OFF is dropped.
 */
data class ServerVerdict(
    val cls: String?,
    private val confidence: Double?,
    private val fpsCeilingReason: String?,
    val showCard: Boolean?,
    val cardKind: String?,
    val suggestedProfile: OptimizeProfile?,
    val blockReason: String?,
    val source: String?,
) {
    companion object {
        /** Returns null when the wire object is missing. */
        fun parse(o: JSONObject?): ServerVerdict? {
            if (o == null) return null
            // Never null for a present object, even an empty one. Confidence 1.4 becomes 1.0 and
            // -0.2 becomes 0.0. A suggested OFF becomes null, the same as when the field is
            // absent.
            return ServerVerdict(
                cls = o.optStringOrNull("class"),
                confidence = o.optDoubleOrNull("confidence")?.coerceIn(0.0, 1.0),
                fpsCeilingReason = o.optStringOrNull("fps_ceiling_reason"),
                showCard = o.optBooleanOrNull("show_card"),
                cardKind = o.optStringOrNull("card_kind"),
                suggestedProfile = OptimizeProfile.fromWire(o.optStringOrNull("suggested_profile"))
                    .takeIf { it != OptimizeProfile.OFF },
                blockReason = o.optStringOrNull("block_reason"),
                source = o.optStringOrNull("source"),
            )
        }
    }
}
