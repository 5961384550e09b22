/*
 * Groups three integer counts with two optional figures, fps and sessionSec, either of which may
 * be null.
 */
package app.jalmetra.ui.data

data class GameCardStats(
    val runsGpu: Int,
    val reviewsDevice: Int,
    val reviewsGpu: Int,
    val fps: Int?,
    val sessionSec: Int?,
)
