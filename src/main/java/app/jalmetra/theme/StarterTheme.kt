package app.jalmetra.theme

/** The theme a user can start a theme of their own from: a manifest and a sheet of `--gn-*` colours. */
object StarterTheme {
    val themeJson: String = """
        {
          "name": "JalmeTra Starter",
          "author": "",
          "version": "v1.0",
          "manifest_version": 8,
          "inject": { "theme.css": ["SP"] }
        }
    """.trimIndent()

    val themeCss: String = """
        /* Each --gn-* variable sets one theme field. */
        :root {
            --gn-background: #101820;
            --gn-surface: #1C2630;
            --gn-primary: #3D8BFD;
            --gn-text: #F2F4F7;
            --gn-background-image: url("background.png");
        }
    """.trimIndent()
}
