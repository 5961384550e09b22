package app.jalmetra.html5.fingerprint

/**
 * Godot HTML5 export. Requires both markers at the root:
 *   - a `*.pck` resource pack
 *   - a `*.wasm` module
 */
object GodotSignature : EngineSignature {
    override val engineId = "pack:godot"
    override val webRoot: String = ""
    override val confidence: Int = 100

    override fun matches(root: DirectoryRef): Boolean {
        // An empty path lists the root itself.
        val files = root.listFiles("")
        val pck = files.any { it.endsWith(".pck", ignoreCase = true) }
        val wasm = files.any { it.endsWith(".wasm", ignoreCase = true) }
        // Both are required, so a lone .wasm or .pck does not match.
        return pck && wasm
    }
}
