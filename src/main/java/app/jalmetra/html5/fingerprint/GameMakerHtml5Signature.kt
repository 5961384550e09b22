package app.jalmetra.html5.fingerprint

/**
 * GameMaker HTML5 export. Matches when either:
 *
 * 1. `html5game.js` exists at the root, or
 * 2. an `html5game` folder exists and contains at least one `.js` file.
 */
object GameMakerHtml5Signature : EngineSignature {
    override val engineId = "pack:gms"
    override val webRoot: String = ""
    override val confidence: Int = 100

    override fun matches(root: DirectoryRef): Boolean {
        if (root.exists("html5game.js")) return true
        // Checking the folder first returns false for a missing html5game folder without listing
        // it.
        if (!root.exists("html5game")) return false
        val files = root.listFiles("html5game")
        // Case-insensitive, so "MAIN.JS" also counts.
        return files.any { it.endsWith(".js", ignoreCase = true) }
    }
}
