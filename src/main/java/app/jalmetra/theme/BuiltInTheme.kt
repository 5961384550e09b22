package app.jalmetra.theme

/**
 * The theme the app ships: the manifest every custom theme is built on, with colour pickers that
 * set the `--gn-*` colours, and the files of the starter theme export ([themeCss], and
 * [fallbackCss] as a reference sheet of the classes the translator reads).
 */
object BuiltInTheme {
    /** Option key prefix of the one patch; a component's key is `<patch>/<name>`. */
    private const val PATCH = "Colors"

    val themeJson: String = """
        {
          "name": "Custom",
          "author": "JalmeTra",
          "version": "v1.0",
          "manifest_version": 8,
          "description": "Pick the colours of the app.",
          "inject": { "theme.css": ["SP"] },
          "patches": {
            "$PATCH": {
              "default": "On",
              "type": "none",
              "values": { "On": {} },
              "components": [
                { "name": "Background", "type": "color-picker", "on": "On", "default": "#101820", "css_variable": "--gn-background", "tabs": ["SP"] },
                { "name": "Surface", "type": "color-picker", "on": "On", "default": "#1C2630", "css_variable": "--gn-surface", "tabs": ["SP"] },
                { "name": "Accent", "type": "color-picker", "on": "On", "default": "#3D8BFD", "css_variable": "--gn-primary", "tabs": ["SP"] },
                { "name": "Text", "type": "color-picker", "on": "On", "default": "#F2F4F7", "css_variable": "--gn-text", "tabs": ["SP"] }
              ]
            }
          }
        }
    """.trimIndent()

    val themeCss: String = """
        /* Colours of the app: each --gn-* variable sets one theme field. */
        :root {
            --gn-background: #101820;
            --gn-surface: #1C2630;
            --gn-primary: #3D8BFD;
            --gn-text: #F2F4F7;
            --gn-background-image: url("backgrounds/home.png");
        }
    """.trimIndent()

    val fallbackCss: String = """
        /* Steam classes the translator reads, with the theme field each one sets. */
        .gamepadui_BasicHome { background: #101820; }   /* background */
        .quickaccessmenu_Menu { background: #1C2630; }  /* surface */
        .DialogButton { background: #2A3642; color: #F2F4F7; }  /* button, onButton */
        .gamepaddialog_FieldLabel { color: #F2F4F7; }   /* text */
    """.trimIndent()

    /** The options header of [patchName] in the custom theme's option list, or null for none. */
    fun sectionOf(patchName: String): String? = if (patchName == PATCH) PATCH else null

    /**
     * Brings the saved options of a custom theme ([id]) in line with this manifest: options of
     * patches it no longer has are dropped. True when anything changed, so the caller saves.
     */
    @Suppress("UNUSED_PARAMETER")
    fun migrateSaved(
        id: String,
        choices: MutableMap<String, String>,
        colors: MutableMap<String, String>,
        images: MutableMap<String, String>,
        fonts: MutableMap<String, String>,
    ): Boolean {
        val manifest = DeckyThemeManifest.parse(themeJson)
        val patches = manifest.patches.map { it.name }.toSet()
        val components = manifest.patches.flatMap { it.components }.map { it.key }.toSet()
        var changed = choices.keys.retainAll(patches)
        for (map in listOf(colors, images, fonts)) {
            if (map.keys.retainAll(components)) changed = true
        }
        return changed
    }
}
