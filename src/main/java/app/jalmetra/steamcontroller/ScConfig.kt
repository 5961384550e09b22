package app.jalmetra.steamcontroller

import kotlinx.serialization.json.JsonElement

/** App-owned config: named sets of [ScProfile]s plus the id of the default set. */
class ScConfig(
    val sets: Map<String, ScProfile>,
    val defaultSetId: String,
    val setSources: Map<String, JsonElement> = emptyMap(),
    val shiftOverlays: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Falls back to the first entry in sets, then to an empty ScProfile when sets is empty.
     */
    fun defaultProfile(): ScProfile =
        sets[defaultSetId] ?: sets.values.firstOrNull() ?: ScProfile()
}
