package app.jalmetra.theme

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Parsed `theme.json` of a Decky-format theme. A tab target may name a *group* (e.g. `"SP"`)
 * which the theme's `tabs` aliases or the built-in mappings expand to concrete tab targets.
 */
data class DeckyThemeManifest(
    val name: String,
    val displayName: String?,
    private val id: String,
    val author: String?,
    val version: String,
    val description: String?,
    private val manifestVersion: Int,
    private val target: String?,
    private val flags: List<String>,
    /** Raw `tabs` aliases: target → list (may itself be a group name). */
    private val tabMappings: Map<String, List<String>>,
    /** Always-on inject: concrete target (or `--var`) → values. */
    private val inject: List<Pair<String, List<String>>>,
    val patches: List<Patch>,
    /** Dependencies by theme name, each with string key/values. */
    val dependencies: Map<String, Map<String, String>>,
    val cssOnly: Boolean = false,
) {
    val label: String get() = displayName ?: name

    /**
     * The injects in effect for the current choices/values: the always-on injects, the selected
     * option's injects and the CSS of any component shown for that option.
     */
    fun injects(values: ThemeValues): List<ThemeInject> {
        // A css-only theme is a single `theme.css` inject applied to every tab.
        if (cssOnly) return listOf(ThemeInject("theme.css", null, listOf(".*")))
        val out = mutableListOf<ThemeInject>()
        for ((target, raw) in inject) out += toInject(target, raw)
        for (patch in patches) {
            val chosen = patch.valueOf(values)
            patch.options.firstOrNull { it.first == chosen }?.let { (_, opt) ->
                for ((t, v) in opt) out += toInject(t, v)
            }
            for (component in patch.components) {
                // A component contributes CSS only while its patch has the option named by `on`
                // selected.
                if (component.on != chosen) continue
                componentCss(component, values)?.let { out += ThemeInject(null, it, extendTabs(component.tabs)) }
            }
        }
        return out
    }

    private fun toInject(target: String, raw: List<String>): ThemeInject =
        if (target.startsWith("--")) {
            // A CSS variable: the first value is its value, the rest are the tabs.
            ThemeInject(null, ":root { $target: ${raw.firstOrNull() ?: ""}; }", extendTabs(raw.drop(1)))
        } else {
            ThemeInject(target, null, extendTabs(raw))
        }

    /**
     * Expand a list of group names/aliases into concrete, order-preserving tab targets.
     * Empty list → the `default` alias.
     */
    fun extendTabs(tabs: List<String>, depth: Int = 0): List<String> {
        // Each alias hop adds one level. Past 20 levels that branch gives no tabs, so an alias
        // cycle such as `a → b → a` ends instead of recursing forever.
        if (depth > 20) return emptyList()
        // With no `default` alias, an empty tab list expands to no targets at all.
        if (tabs.isEmpty()) return tabMappings["default"]?.let { extendTabs(it, depth + 1) } ?: emptyList()
        val out = mutableListOf<String>()
        for (tab in tabs) {
            // Author mapping first, then the built-in defaults.
            val ext = tabMappings[tab] ?: DEFAULT_MAPPINGS[tab]
            // The expansion is recursive. For example, `SP` becomes `bigpicture`, which becomes
            // the two Big Picture targets.
            if (ext != null) out.addAll(extendTabs(ext, depth + 1)) else out.add(tab)
        }
        return out
    }

    /** The component's current value: the user's color for color pickers, otherwise its default. */
    fun componentValue(c: Component, values: ThemeValues): String =
        if (c.type == "color-picker") (values.colors[c.key] ?: c.default) else c.default

    /** The `:root { … }` override CSS a component contributes, or null if it can't be expressed. */
    fun componentCss(c: Component, values: ThemeValues): String? {
        val v = componentValue(c, values)
        val varName = c.cssVariable
        // A `;` would end the declaration early and let text after it reach the stylesheet, so
        // such names or values produce no CSS.
        if (varName.contains(';') || v.contains(';')) return null
        return when (c.type) {
            "color-picker" -> {
                // The channel variables need numeric r, g and b. A color that can't be parsed
                // still sets the plain variable.
                val rgb = componentRgb(v) ?: return ":root { $varName: $v; }"
                // For example, `--accent` with `#1A2B3C` also gives `--accent_r: 26`, `_g: 43`,
                // `_b: 60` and `--accent_rgb: 26, 43, 60`.
                val (r, g, b) = rgb
                ":root { $varName: $v; ${varName}_r: $r; ${varName}_g: $g; ${varName}_b: $b; " +
                    "${varName}_rgb: $r, $g, $b; }"
            }
            "image-picker", "font-picker" -> {
                // A user-imported file takes precedence over the component's default path.
                val importPath = if (c.type == "image-picker") values.images[c.key] else values.fonts[c.key]
                // Percent-encoding `"` keeps the path from closing the quoted `url("…")` early.
                if (importPath != null) ":root { $varName: url(\"file://${importPath.replace("\"", "%22")}\") }"
                else if (isSafeRelative(v))
                    ":root { $varName: url(/themes_custom/${v.replace(" ", "%20").replace('\\', '/')}) }"
                else null
            }
            else -> null
        }
    }

    // ────────────── model ──────────────

    data class Patch(
        val name: String,
        private val default: String,
        val type: String,
        val options: List<Pair<String, List<Pair<String, List<String>>>>>,
        val components: List<Component>,
    ) {
        val optionNames: List<String> get() = options.map { it.first }
        fun valueOf(values: ThemeValues): String =
            values.choices[name]?.takeIf { it in optionNames } ?: default
    }

    data class Component(
        private val patch: String,
        val name: String,
        val type: String,
        val default: String,
        val on: String,
        val cssVariable: String,
        val tabs: List<String>,
    ) {
        /**
         * Picker values in ThemeValues are keyed as `patch/name`.
         */
        val key: String get() = "$patch/$name"
    }

    companion object {
        /** The Big Picture tab targets. */
        private val BIGPICTURE = setOf("~Valve Steam Gamepad/default~", "~Valve%20Steam%20Gamepad~")

        /** Whether a tab target applies to the Big Picture view (or is the catch-all). */
        fun isRelevantTab(t: String): Boolean =
            t in BIGPICTURE || t.startsWith("MainMenu") || t.startsWith("QuickAccess") || t == ".*"

        /** Built-in group names → tab targets. */
        private val DEFAULT_MAPPINGS = mapOf(
            "desktop" to listOf("Steam|SteamLibraryWindow"),
            "desktopchat" to listOf("!friendsui-container"),
            "desktoppopup" to listOf(
                "OverlayBrowser_Browser", "SP Overlay:.*", "notificationtoasts_.*", "SteamBrowser_Find",
                "OverlayTab\\d+_Find", "!ModalDialogPopup", "!FullModalOverlay",
            ),
            "desktopoverlay" to listOf("desktoppopup"),
            "desktopcontextmenu" to listOf(".*Menu", ".*Supernav"),
            "bigpicture" to listOf(*BIGPICTURE.toTypedArray()),
            "bigpictureoverlay" to listOf("QuickAccess", "MainMenu"),
            "store" to listOf("~https://store.steampowered.com~", "~https://steamcommunity.com~"),
            "SP" to listOf("bigpicture"),
            "Steam Big Picture Mode" to listOf("bigpicture"),
            "MainMenu" to listOf("MainMenu.*"),
            "MainMenu_.*" to listOf("MainMenu"),
            "QuickAccess" to listOf("QuickAccess.*"),
            "QuickAccess_.*" to listOf("QuickAccess"),
            "Steam" to listOf("desktop"),
            "SteamLibraryWindow" to listOf("desktop"),
            "All" to listOf("bigpicture", "bigpictureoverlay"),
        )

        /** The string items of a JSON array; anything else gives an empty list. */
        private fun strList(e: JsonElement?): List<String> = (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        /** A `target → [values]` map from a JSON object. */
        private fun injectMap(e: JsonElement?): List<Pair<String, List<String>>> =
            (e as? JsonObject)?.map { (k, v) -> k to strList(v) } ?: emptyList()

        fun parse(text: String): DeckyThemeManifest {
            val root = Json.parseToJsonElement(text) as? JsonObject ?: throw IllegalArgumentException("theme.json is not an object")
            val name = root.str("name")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("theme.json has no name")
            // The version is read through Double, so `2.0` and `"2"` are both accepted. A missing
            // or non-numeric version counts as 1.
            val manifestVersion = (root["manifest_version"] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt() ?: 1
            // Refuse manifests newer than this loader supports.
            if (manifestVersion > 9) throw IllegalArgumentException("Theme needs a newer CSS Loader (manifest version $manifestVersion)")

            val tabMappings = (root["tabs"] as? JsonObject)?.mapValues { (_, v) -> strList(v) } ?: emptyMap()
            val patches = mutableListOf<Patch>()
            for ((pName, raw) in (root["patches"] as? JsonObject ?: emptyMap<String, JsonElement>())) {
                val p = raw as? JsonObject ?: continue
                val options: List<Pair<String, List<Pair<String, List<String>>>>> =
                    if (p.containsKey("values")) {
                        // Options listed under `values`, each with its inject map.
                        (p["values"] as? JsonObject)?.map { (o, vm) -> o to injectMap(vm) } ?: emptyList()
                    } else {
                        // Otherwise each non-default object key is an option.
                        p.filter { (k, v) -> k != "default" && v is JsonObject }.map { (o, vm) -> o to injectMap(vm) }
                    }
                if (options.isEmpty()) continue
                val optionNames = options.map { it.first }
                // A missing or unknown default falls back to the first option. The list is
                // non-empty here.
                var def = p.str("default")?.takeIf { it in optionNames } ?: optionNames.first()
                var type = p.str("type")?.takeIf { it in setOf("dropdown", "checkbox", "slider", "none") } ?: "dropdown"
                // A checkbox needs both a `Yes` and a `No` option. Otherwise it is shown as a
                // dropdown.
                if (type == "checkbox" && ("No" !in optionNames || "Yes" !in optionNames)) type = "dropdown"
                val components = (p["components"] as? JsonArray)?.mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    val cName = o.str("name") ?: return@mapNotNull null
                    val cType = o.str("type")?.takeIf { it in setOf("color-picker", "image-picker", "font-picker") }
                        ?: return@mapNotNull null
                    // Components of an unknown type, or tied to a nonexistent option or a blank
                    // variable, are dropped.
                    val on = o.str("on")?.takeIf { it in optionNames } ?: return@mapNotNull null
                    val cssVar = o.str("css_variable")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    var cDefault = o.str("default") ?: ""
                    // An invalid color-picker default is replaced with white.
                    if (cType == "color-picker" && !isValidHex(cDefault)) cDefault = "#FFFFFF"
                    // `css_variable` may omit the leading `--`; it is added here.
                    Component(pName, cName, cType, cDefault, on, if (cssVar.startsWith("--")) cssVar else "--$cssVar",
                        strList(o["tabs"]))
                } ?: emptyList()
                patches += Patch(pName, def, type, options, components)
            }

            val dependencies = linkedMapOf<String, Map<String, String>>()
            when (val dep = root["dependencies"]) {
                is JsonObject -> dep.forEach { (k, v) ->
                    dependencies[k] = (v as? JsonObject)?.mapNotNull { (tk, tv) ->
                        (tv as? JsonPrimitive)?.contentOrNull?.let { tk to it }
                    }?.toMap() ?: emptyMap()
                }
                is JsonArray -> strList(dep).forEach { dependencies[it] = emptyMap() }
                else -> {}
            }

            return DeckyThemeManifest(
                name = name,
                displayName = root.str("display_name"),
                id = root.str("id") ?: name,
                author = root.str("author"),
                version = root.str("version") ?: "v1.0",
                description = root.str("description"),
                manifestVersion = manifestVersion,
                target = root.str("target"),
                flags = strList(root["flags"]).map { it.uppercase() },
                tabMappings = tabMappings,
                inject = injectMap(root["inject"]),
                patches = patches,
                dependencies = dependencies,
            )
        }

        /** Synthesize a minimal css-only manifest (theme.css present, no theme.json). */
        fun cssOnly(folderName: String): DeckyThemeManifest = DeckyThemeManifest(
            folderName, null, folderName, null, "v1.0", null, 1, null, emptyList(), emptyMap(), emptyList(),
            emptyList(), emptyMap(), cssOnly = true,
        )

        /** Safe-relative guard for picker paths: no absolute paths, drive letters or `..` segments. */
        fun isSafeRelative(path: String): Boolean {
            val p = path.trim()
            // A colon rules out drive letters and URL schemes.
            if (p.isEmpty() || p.startsWith("/") || p.startsWith("\\") || p.contains(':')) return false
            // Both separators are split so `..\` can't slip past. Segments are trimmed, so ` .. `
            // also counts.
            return p.split('/', '\\').none { it.trim() == ".." }
        }

        /** Parse a color-picker component's r,g,b from a hex (#rgb/#rrggbb) or hsl()/hsla() string, or null. */
        fun componentRgb(v: String): Triple<Int, Int, Int>? {
            return try {
                when {
                    v.startsWith("#") -> {
                        val h = v.substring(1)
                        // Both `#rgb` and `#rgba` take this branch. Only the first three digits
                        // are read, so any alpha digit is ignored, and each stands for itself
                        // doubled (`a` is `aa`). With 8 digits, only the first six are read.
                        if (h.any { it == '+' || it == '-' }) return null
                        if (h.length < 6) {
                            Triple(h[0].digitToInt(16) * 17, h[1].digitToInt(16) * 17, h[2].digitToInt(16) * 17)
                        } else {
                            Triple(h.substring(0, 2).toInt(16), h.substring(2, 4).toInt(16), h.substring(4, 6).toInt(16))
                        }
                    }
                    (v.startsWith("hsla(") || v.startsWith("hsl(")) && v.endsWith(")") -> {
                        val args = v.substring(v.indexOf('(') + 1, v.length - 1).split(',')
                        // `dropLast(1)` strips the `%` from saturation and lightness. For example,
                        // `hsl(120, 100%, 50%)` gives (0, 255, 0).
                        hslToRgb(args[0].trim().toDouble(), args[1].trim().dropLast(1).toDouble(), args[2].trim().dropLast(1).toDouble())
                    }
                    else -> null
                }
            } catch (e: RuntimeException) { null }
        }

        private fun hslToRgb(hue: Double, saturation: Double, lightness: Double): Triple<Int, Int, Int> {
            val h = hue / 360.0; val l = lightness / 100.0; val s = saturation / 100.0
            // With zero saturation every channel equals lightness. For example, 50% gives 127,
            // because `toInt` truncates rather than rounds.
            if (s == 0.0) { val v = (l * 255).toInt(); return Triple(v, v, v) }
            val q = if (l <= 0.5) l * (1 + s) else l + s - l * s
            val p = 2 * l - q
            fun hue2rgb(t: Double): Double {
                // This wraps any t, including negative ones, into [0, 1). For example, -1/3
                // becomes 2/3.
                val tt = ((t % 1) + 1) % 1
                return when {
                    tt < 1.0 / 6 -> p + (q - p) * 6 * tt
                    tt < 1.0 / 2 -> q
                    tt < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - tt) * 6
                    else -> p
                }
            }
            return Triple((hue2rgb(h + 1.0 / 3) * 255).toInt(), (hue2rgb(h) * 255).toInt(), (hue2rgb(h - 1.0 / 3) * 255).toInt())
        }

        /**
         * The accepted lengths cover #rgb, #rgba, #rrggbb and #rrggbbaa.
         */
        private fun isValidHex(s: String): Boolean = s.startsWith("#") &&
            s.length in setOf(4, 5, 7, 9) && s.drop(1).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }
    }
}
