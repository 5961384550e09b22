/*
 * Recognizes a Construct 2 export by c2runtime.js at the top of the archive, at confidence 80.
 */
package app.jalmetra.html5.fingerprint

/** Construct 2. */
internal data object ConstructTwoSignature : EngineSignature {
    override val engineId = "pack:c3"
    override val webRoot = ""
    override val confidence = 80
    override fun matches(root: DirectoryRef): Boolean =
        root.exists("c2runtime.js")
}
