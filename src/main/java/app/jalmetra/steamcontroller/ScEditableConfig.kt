package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Editable mirror of [ScConfig]: a list of editing sets and a default set id.
 * Convert to/from the runtime [ScConfig] via [fromScConfig] / [toScConfig].
 */
@Serializable
data class ScEditableConfig(
    val sets: List<ScEditableSet> = listOf(ScEditableSet(id = "0", name = "Default")),
    val defaultSetId: String = "0",
) {
    /** First set id (counting up from 0) not already used by another set. */
    fun nextSetId(): String {
        val used = sets.map { it.id }.toSet()
        var i = 0
        // For ids "0", "1" and "3", this yields "2".
        while (used.contains(i.toString())) i++
        return i.toString()
    }

    fun toScConfig(base: ScProfile = ScProfile.default()): ScConfig {
        // Insertion order follows the set list. A repeated id keeps its first position but takes
        // the later set's profile.
        val map = LinkedHashMap<String, ScProfile>()
        val layerMap = HashMap<String, JsonElement>()
        for (s in sets) {
            val profile = s.profile.toScProfile(base)
            map[s.id] = profile
            // Layer sets also record which sources their editable profile defines.
            if (s.isLayer) layerMap[s.id] = s.profile.definedSources()
        }
        // Fall back to the first set (or "0") when the default id no longer exists.
        val resolvedDefault = if (sets.any { it.id == defaultSetId }) defaultSetId
        else sets.firstOrNull()?.id ?: "0"
        return ScConfig(map, resolvedDefault, layerMap)
    }

    companion object {
        fun fromScConfig(cfg: ScConfig): ScEditableConfig {
            val sets = cfg.sets.map { (id, p) ->
                val name = p.name.ifBlank { "Set $id" }
                ScEditableSet(id, name, ScEditableProfile.from(p))
            }
            return ScEditableConfig(
                sets = if (sets.isEmpty()) listOf(ScEditableSet(id = "0", name = "Default")) else sets,
                defaultSetId = cfg.defaultSetId,
            )
        }

        /** Wrap a single [ScEditableProfile] as a one-set config. */
        fun fromSingle(p: ScEditableProfile): ScEditableConfig {
            val name = p.name.ifBlank { "Default" }
            return ScEditableConfig(
                sets = listOf(ScEditableSet(id = "0", name = name, profile = p)),
                defaultSetId = "0",
            )
        }
    }
}
