package app.jalmetra.powercontrol.metrics

/** One window of timestamp deltas, converted to ms for display. */
data class FrameWindowStats(
    val fps: Float, // kept intervals per second over the window's span
    val p50Ms: Float,
    val p95Ms: Float,
    val maxMs: Float,
    val slowFrameCount: Int,
    val totalFrameCount: Int,
) {
    companion object {
        /**
         * All zeros, returned when no positive interval exists; fps 0 here means no data.
         */
        val EMPTY = FrameWindowStats(0f, 0f, 0f, 0f, 0, 0)
    }
}
