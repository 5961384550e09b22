/*
 * Turns a YAML product configuration into display text, image references, launch executables, a
 * third-party platform and identifiers. parse reads the "root" map and passes each text value
 * through parseText, which uses the "localizations.default" table. Executables come from the first
 * launch mode, online then offline, that yields at least one entry that executable and location
 * accept. parse returns null only when the parsed document or its "root" entry is not a map; other
 * missing parts become null or empty.
 */
package app.jalmetra.service.ubisoft

class UbisoftProductConfig(val name: String?, val thumbImage: String?, val logoImage: String?,
                           val backgroundImage: String?, val iconImage: String?, val executables: List<Executable>,
                           val thirdPartyPlatform: String?, private val spaceId: String?, val appId: String?) {
    /**
     * An executable exists only when its path resolves to a Location; arguments is never null.
     */
    class Executable(val path: Location, val workingDirectory: Location?, val arguments: String,
                     val argumentsRegister: String?, private val shortcutName: String?)
    /**
     * Blank strings are stored as null, and a Location is kept only if relative or register is
     * set.
     */
    class Location(val relative: String?, val register: String?, val append: String?)
    companion object {
        fun parse(yaml: String): UbisoftProductConfig? {
            // Yields null for non-map YAML, such as a bare list or scalar.
            val root = UbisoftYaml.parse(yaml) as? Map<String, Any?> ?: return null
            val items = root["root"] as? Map<String, Any?> ?: return null
            val localized = root["localizations"] as? Map<String, Any?>
            // Without localizations, text stays empty and parseText returns each raw value,
            // trimmed.
            val text = localized?.get("default") as? Map<String, Any?> ?: emptyMap()
            val launch = items["start_game"] as? Map<String, Any?>
            // First launch mode (online, then offline) with at least one usable executable
            val executables = listOf("online", "offline").firstNotNullOfOrNull { key ->
                ((launch?.get(key) as? Map<String, Any?>)?.get("executables") as? List<*>)
                    ?.mapNotNull { executable(it as? Map<String, Any?>) }
                    ?.takeIf { it.isNotEmpty() }
            } ?: emptyList()
            val platformMap = items["third_party_platform"] as? Map<String, Any?>
            val platformName = platformMap?.get("name") as? String
            val installer = items["installer"] as? Map<String, Any?>
            // Name falls back from name to display_name to the installer's game_identifier.
            val name = parseText(text, items["name"]) ?: parseText(text, items["display_name"])
                ?: parseText(text, installer?.get("game_identifier"))
            // A blank platform name counts as absent, so a start_game key "steam" or
            // "third_party_steam" then yields "steam".
            val platform = platformName?.trim()?.takeIf(String::isNotEmpty)
                ?: launch?.keys?.firstOrNull { it == "steam" || it == "third_party_steam" }?.let { "steam" }
            return UbisoftProductConfig(name, parseText(text, items["thumb_image"]), parseText(text, items["logo_image"]),
                parseText(text, items["background_image"]), parseText(text, items["icon_image"]), executables,
                platform, parseText(text, items["space_id"]), parseText(text, items["app_id"]))
        }
        // Resolves a value through the localization table, falling back to the value itself
        private fun parseText(text: Map<String, Any?>, value: Any?): String? {
            // Values that are not strings, or are blank after trimming, give null.
            val key = (value as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null
            // Example: " l1 " with text {"l1": "Game"} gives "Game"; with no matching entry it
            // gives "l1".
            return (text[key] as? String)?.trim()?.takeIf(String::isNotEmpty) ?: key
        }
        private fun location(value: Any?) = (value as? Map<String, Any?>)?.run {
            Location((this["relative"] as? String)?.takeIf(String::isNotBlank),
                (this["register"] as? String)?.takeIf(String::isNotBlank),
                (this["append"] as? String)?.takeIf(String::isNotBlank)).takeIf { it.relative != null || it.register != null }
        }
        private fun executable(definition: Map<String, Any?>?): Executable? = definition?.let {
            // The return null leaves executable itself, so a path-less definition is dropped by
            // mapNotNull.
            Executable(location(it["path"]) ?: return null, location(it["working_directory"]), it["arguments"] as? String ?: "",
                (it["arguments_register"] as? String)?.takeIf(String::isNotBlank),
                it["shortcut_name"] as? String)
        }
    }
}
