package app.jalmetra.powercontrol.metrics

/** Result of one CPU sampling pass. */
class CpuUsageReading(
    val percent: Int,
    val source: CpuUsageSource,
    /** Highest per-core busy % of the round (null without per-core /proc/stat data). */
    val coreMaxPercent: Int? = null,
    val coreBusyTicks: LongArray? = null,
)
