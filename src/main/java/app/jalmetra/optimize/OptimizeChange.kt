package app.jalmetra.optimize

/**
 * The kind of change a rung makes, derived from its levers and the container
 * settings it sets.
 */
enum class OptimizeChange {
    /** The rung touches container settings, engine files or the registry. */
    SETTINGS,

    /** The rung changes the CPU list or sets a power cap. */
    CORES,

    /** The rung sets other keys or adjusts drirc. */
    COMPONENTS,

    /** The rung is an FPS cap. */
    FPS_HOLD;

    companion object {
        /** Applier extra keys plus screenSize; setting any of these counts as [SETTINGS]. */
        private val SETTINGS_KEYS = OptimizeApplier.EXTRA_KEYS + "screenSize"

        /**
         * Classify a rung. Checks run in a fixed order and the first match wins.
         * Returns null when the rung sets no container keys and has no Drirc lever.
         */
        fun of(rung: Rung): OptimizeChange? {
            // Checked before any lever, so an FPS cap rung is FPS_HOLD even if it also sets keys.
            if (rung.isFpsCap) return FPS_HOLD

            // Stripping "extras." lets "extras.screenSize" and "screenSize" match the same key.
            val setKeys = rung.levers
                .filterIsInstance<Lever.ContainerSet>()
                .flatMap { it.set }
                .map { it.first.removePrefix("extras.") }

            return when {
                // SETTINGS tests come before CORES, so a rung that sets both a settings key and
                // cpuList counts as SETTINGS.
                rung.levers.any { it is Lever.EngineFile || it is Lever.Registry } -> SETTINGS
                setKeys.any { it in SETTINGS_KEYS } -> SETTINGS
                setKeys.any { it.startsWith("cpuList") } -> CORES
                rung.levers.any { it is Lever.PowerCap } -> CORES
                // Any remaining set keys count as components.
                setKeys.isNotEmpty() -> COMPONENTS
                rung.levers.isEmpty() -> null
                rung.levers.none { it is Lever.Drirc } -> null
                else -> COMPONENTS
            }
        }
    }
}
