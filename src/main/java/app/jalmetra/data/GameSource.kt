package app.jalmetra.data

/**
 * The store (or the user's own folder) a library game comes from. App ids across the app are the
 * source name, an underscore and the store's own id: "STEAM_440", "GOG_1207658924", "EPIC_12".
 */
enum class GameSource {
    STEAM,
    CUSTOM_GAME,
    GOG,
    EPIC,
    AMAZON,
    EA,
    UBISOFT,
    ;

    private val prefix: String get() = "${name}_"

    /** True when [appId] carries this source's prefix. */
    fun matches(appId: String): Boolean = appId.startsWith(prefix)

    /**
     * The store's own id inside [appId] ("STEAM_440" gives "440"). An id without this source's
     * prefix comes back unchanged, so a bare store id passes through.
     */
    fun idOf(appId: String): String = appId.removePrefix(prefix)
}
