package app.jalmetra.display

/** Gamescope features and their bits in the advertised feature flags. */
enum class GamescopeFeature(
    val mask: Int,
) {
    /**
     * LOOK is bit 6 (64) and SGSR_FILTER is bit 9 (512).
     */
    LOOK(1 shl 6),
    SGSR_FILTER(1 shl 9),
    ;

    companion object {
        /** True if [feature]'s bit is set in [flags]. */
        fun advertised(
            flags: Int,
            feature: GamescopeFeature,
        ): Boolean = (flags and feature.mask) != 0
    }
}
