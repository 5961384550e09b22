package app.jalmetra.utils

/**
 * One polled reading of an in-game session, as [SessionSampleBuffer] stores it, [SessionSeries]
 * writes it and [SessionVerdict] judges it.
 *
 * [t] is the second of the session, [fps] the rate over the poll, and the three frame counts are
 * always present. Every other reading is nullable, so a source that could not be read leaves only
 * its own field out. Per-cluster arrays are in cluster order, with -1 where one cluster has no
 * reading.
 */
data class SessionSample(
    val t: Int,
    val fps: Float,
    // Frames
    val frames: Int,
    val stutterFrames: Int,
    /** Frames that stayed on screen for a whole multiple of the refresh interval. */
    val refreshMultipleFrames: Int,
    // GPU
    val gpuBusy: Int? = null,
    val gpuMhz: Int? = null,
    val gpuMaxMhz: Int? = null,
    // CPU
    val cpuTotal: Int? = null,
    /** Load of the busiest core, %. */
    val coreMax: Int? = null,
    val clusterCurMhz: IntArray? = null,
    val clusterMaxMhz: IntArray? = null,
    val clusterBusiestPct: IntArray? = null,
    // Thermal
    val thermalStatus: Int? = null,
    /** Thermal headroom forecast, 1.0 at the throttling point. */
    val thermalHeadroom: Float? = null,
    val cpuTempC: Int? = null,
    val skinTempC: Int? = null,
    // Hottest game thread
    val hotPct: Int? = null,
    val hotUserTicks: Int? = null,
    val hotSysTicks: Int? = null,
    /** Scheduler state letter from /proc (R, S, D ...). */
    val hotState: Char? = null,
    val hotCore: Int? = null,
    val hotVolPerSec: Int? = null,
    val hotInvolPerSec: Int? = null,
    // Process and memory
    val wineserverPct: Int? = null,
    val availMb: Int? = null,
    val lowMemory: Boolean = false,
    /** The system asked the app to trim memory since the last sample. */
    val trimEvent: Boolean = false,
    /** A power cap was holding the device back during this sample. */
    val capActive: Boolean = false,
)
