package app.jalmetra.powercontrol.profiles

/** A cpufreq governor by its kernel name. */
enum class CpuGovernor(val governorName: String) {
    POWERSAVE("powersave"),
    SCHEDUTIL("schedutil"),
    CONSERVATIVE("conservative"),
    INTERACTIVE("interactive"),
    PERFORMANCE("performance"),
    ONDEMAND("ondemand"),
    WALT("walt"),
    ;

    companion object {
        /** The governor of [name], or null for one this list doesn't know. */
        fun of(name: String): CpuGovernor? = entries.firstOrNull { it.governorName == name }
    }
}

/** The names of the built-in power profiles; a hand-edited profile is [CUSTOM]. */
enum class PerformancePreset(val displayName: String) {
    POWER_SAVE("Power save"),
    BALANCED("Balanced"),
    PERFORMANCE("Performance"),
    ON_DEMAND("On demand"),
    WALT("WALT"),
    CUSTOM("Custom"),
}
