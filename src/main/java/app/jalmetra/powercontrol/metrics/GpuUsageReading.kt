package app.jalmetra.powercontrol.metrics

/**
 * A GPU utilization reading in percent, together with the name of the source it was read from.
 */
data class GpuUsageReading(
    val percent: Int,
    val source: String,
)
