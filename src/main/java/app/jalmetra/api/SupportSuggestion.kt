package app.jalmetra.api

import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import org.json.JSONObject

/**
 * A change of container settings that the support chat suggests: what it is for ([summary]) and
 * its [edits], with the rule that the settings editors share.
 */
class SupportSuggestion(val summary: String?, val edits: List<SupportSuggestionApplier.Edit>) {
    companion object {
        /**
         * The settings whose text is a "key=value,key2=value2" set, so that a suggestion may name
         * one entry of it as "parent.entry" (for example "graphicsDriverConfig.presentMode").
         */
        val KV_PARENTS: Set<String> = setOf("dxwrapperConfig", "graphicsDriverConfig")

        /** The suggestion in a message's card; null when it has no edit that names a setting. */
        fun parse(json: JSONObject?): SupportSuggestion? {
            val edits = json?.optJSONArray("edits") ?: return null
            val parsed = (0 until edits.length()).mapNotNull { i ->
                val edit = edits.optJSONObject(i) ?: return@mapNotNull null
                edit.cardText("key")?.let { SupportSuggestionApplier.Edit(it, edit.cardText("name"), edit.cardText("value")) }
            }
            return parsed.takeIf { it.isNotEmpty() }?.let { SupportSuggestion(cardClean(json.cardText("summary"), 300), it) }
        }
    }
}
