package app.jalmetra.powercontrol.metrics

import app.jalmetra.utils.SessionSeries

/**
 * The per-second series of the last finished session, as the exit report's readers take it.
 * Nothing records one during a session, so no series is published and reports go out without one.
 */
object SessionPerfSampler {
    /** The series of the last finished session. */
    @Volatile
    private var lastSeries: SessionSeries? = null

    /** Returns the last series only when it belongs to the reported `gameplay_sec`. */
    internal fun seriesFor(gameplaySec: Int?): SessionSeries? {
        val series = lastSeries
        // A null gameplaySec never matches, so a report without it gets no series.
        return series?.takeIf { gameplaySec != null && it.gameplaySec == gameplaySec }
    }
}
