/*
 * Recognizes a Construct 3 export by scripts/c3runtime.js, with the web root at the top of the
 * archive.
 */
package app.jalmetra.html5.fingerprint

/** Construct 3 (scripts/ subfolder layout). */
internal data object ConstructThreeSignature : EngineSignature {
    override val engineId = "pack:c3"
    override val webRoot = ""
    override val confidence = 80
    override fun matches(root: DirectoryRef): Boolean =
        root.exists("scripts/c3runtime.js")
}
