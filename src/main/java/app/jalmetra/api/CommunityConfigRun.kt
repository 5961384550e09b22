package app.jalmetra.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * One community configuration run for a game. Every config value is available by key via
 * [configString].
 */
data class CommunityConfigRun(
    val id: Long,
    val rating: Int,
    val averageFps: Double?,
    val tags: List<String>,
    val notes: String,
    val config: JsonObject,
    val createdAt: String,
    val appVersion: String,
    val sessionLengthSeconds: Long?,
    val gameStore: String,
    val device: CommunityConfigDevice,
) {
    /** The config value for [key] rendered as a display string, or `""` when absent. */
    fun configString(key: String): String {
        val element = config[key] ?: return ""
        // String primitives come back unquoted, and numbers and booleans as their literal text.
        val primitive = element as? JsonPrimitive
        // JSON null falls back to toString() and yields "null", not "". Objects and arrays come
        // back as JSON text.
        return primitive?.contentOrNull ?: element.toString()
    }
}
