package app.jalmetra.powercontrol.metrics

/**
 * One per-second sample of the signals consumed by the classifier.
 */
data class BottleneckInput(
    val fps: Float,
    /** Frame time, ms. */
    val frameMs: Float,
    val fpsCap: Int,
    val vsyncHz: Float,
    val cpuTotalPct: Float?,
    /** Max occupancy of the busiest core; null when there is
     *  no per-core sampling available. */
    val coreMaxPct: Float?,
    val gpuPct: Float?,
    /** GPU time per frame, ms. */
    val gpuFrameMs: Float?,
    val headroom: Float?,
    val thermalStatus: Int?
)
