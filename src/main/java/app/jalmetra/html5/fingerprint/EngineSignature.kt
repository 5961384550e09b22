package app.jalmetra.html5.fingerprint

/**
 * One rule for recognising a single engine. Provides an [engineId] identifying
 * the engine and the [webRoot] to use once the signature matches.
 */
interface EngineSignature {
    /**
     * Namespaced engine identifier, e.g. "pack:gms" or "pack:godot".
     */
    val engineId: String

    /**
     * Optional sub-engine qualifier. Null unless a signature overrides it.
     */
    val subEngine: String? get() = null

    /** Whether this signature recognises the directory at [root]. */
    fun matches(root: DirectoryRef): Boolean

    /**
     * Webroot to expose for this engine once matched, relative to the
     * extracted directory; an empty string means the directory itself.
     */
    val webRoot: String

    /**
     * Resolve [webRoot] for a concrete [root]. The default just returns
     * [webRoot]; signatures whose path depends on the directory override this.
     */
    fun webRootFor(root: DirectoryRef): String = webRoot

    /**
     * Confidence of this signature once it matches.
     */
    val confidence: Int
}
