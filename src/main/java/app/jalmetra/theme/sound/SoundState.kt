/*
 * Converts sound settings and per-pack store origins to a JSON string and reads them back. toJson
 * writes a "settings" object and a "packs" object keyed by local pack id. parse reverses this
 * tolerantly: each missing or mistyped field falls back to its default, and volumes are clamped.
 */
package app.jalmetra.theme.sound

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull

/**
 * Whole-sound persisted state: the settings plus store provenance keyed by local pack
 * id.
 */
data class SoundState(
  val settings: SoundSettings = SoundSettings(),
  val origins: Map<String, SoundPackOrigin> = emptyMap(),
) {
  /**
   * Null ids and store fields are left out rather than written as JSON null, and parse reads an
   * absent key back as null.
   */
  fun toJson(): String = buildJsonObject {
    put(
      "settings",
      buildJsonObject {
        put("enabled", JsonPrimitive(settings.enabled))
        put("volume", JsonPrimitive(settings.volume))
        settings.activePackId?.let { put("activePackId", JsonPrimitive(it)) }
        put("musicEnabled", JsonPrimitive(settings.musicEnabled))
        put("musicVolume", JsonPrimitive(settings.musicVolume))
        settings.activeMusicPackId?.let { put("activeMusicPackId", JsonPrimitive(it)) }
      },
    )
    put(
      "packs",
      buildJsonObject {
        // An origin whose store fields are both null is written as an empty object, which parse
        // reads back as the same origin.
        origins.forEach { (packId, origin) ->
          put(
            packId,
            buildJsonObject {
              origin.storeId?.let { put("storeId", JsonPrimitive(it)) }
              origin.storeVersion?.let { put("storeVersion", JsonPrimitive(it)) }
            },
          )
        }
      },
    )
  }.toString()

  companion object {
    // NaN becomes 0; other values are clamped, so 1.5 gives 1.0 and -0.2 gives 0.0.
    fun clampVolume(value: Float): Float =
      if (value.isNaN()) 0f else value.coerceIn(0f, 1f)

    /** Tolerant read of a persisted sound blob. Malformed input yields defaults. */
    fun parse(raw: String?): SoundState {
      if (raw.isNullOrBlank()) return SoundState()
      // Text that is not JSON and JSON whose root is not an object, such as an array, both yield a
      // fully default state.
      val root = try {
        Json.parseToJsonElement(raw) as? JsonObject
      } catch (e: Exception) {
        null
      } ?: return SoundState()
      // A missing or non-object settings entry is treated as empty, so every setting takes its
      // default.
      val s = (root["settings"] as? JsonObject) ?: JsonObject(emptyMap())
      val def = SoundSettings()
      val settings = SoundSettings(
        enabled = s.bool("enabled", def.enabled),
        volume = s.volume("volume", def.volume),
        activePackId = s.str("activePackId"),
        musicEnabled = s.bool("musicEnabled", def.musicEnabled),
        musicVolume = s.volume("musicVolume", def.musicVolume),
        activeMusicPackId = s.str("activeMusicPackId"),
      )
      val origins = mutableMapOf<String, SoundPackOrigin>()
      (root["packs"] as? JsonObject)?.forEach { (packId, el) ->
        val obj = el as? JsonObject ?: return@forEach
        origins[packId] = SoundPackOrigin(
          storeId = (obj["storeId"] as? JsonPrimitive)?.contentOrNull,
          storeVersion = (obj["storeVersion"] as? JsonPrimitive)?.contentOrNull,
        )
      }
      return SoundState(settings, origins)
    }

    private fun JsonObject.bool(key: String, default: Boolean): Boolean =
      (this[key] as? JsonPrimitive)?.booleanOrNull ?: default

    // A value that does not parse as a float keeps the default; an out-of-range one is clamped, so
    // 2 becomes 1.
    private fun JsonObject.volume(key: String, default: Float): Float =
      (this[key] as? JsonPrimitive)?.floatOrNull?.let { clampVolume(it) } ?: default

    private fun JsonObject.str(key: String): String? {
      val prim = this[key] as? JsonPrimitive ?: return null
      // Only non-empty JSON strings count, so a number, a JSON null or an empty string gives no
      // pack id.
      return if (prim.isString) prim.contentOrNull?.takeIf { it.isNotEmpty() } else null
    }
  }
}
