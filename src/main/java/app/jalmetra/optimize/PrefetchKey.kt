package app.jalmetra.optimize

/**
 * The slice of game context a [PrefetchedRung] is bound to. A [PrefetchedRung] is consumed only
 * when this key still matches the current session; a field change voids it.
 */
data class PrefetchKey(
    val executablePath: String,
    val dxwrapper: String,
    val fpsLimit: Int,
)
