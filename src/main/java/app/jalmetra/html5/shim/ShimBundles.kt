package app.jalmetra.html5.shim

/**
 * The JS shims the app ships (assets `html5/shims/<name>.js`), served to a game's page under
 * `/_shims/<name>.js`. A shim name without a bundle has no URL and is not injected.
 */
object ShimBundles {
    const val PREFIX = "/_shims/"

    private val BUNDLED = setOf("electron", "node-globals", "steamworks-noop", "greenworks-noop", "base-background")

    fun urlFor(name: String): String? = name.takeIf { it in BUNDLED }?.let { "$PREFIX$it.js" }

    /** The asset that serves the shim URL path [path] ("/_shims/x.js"); null when it names none. */
    fun assetFor(path: String): String? =
        path.removePrefix(PREFIX).takeIf { path.startsWith(PREFIX) }?.removeSuffix(".js")
            ?.takeIf { it in BUNDLED }?.let { "html5/shims/$it.js" }
}
