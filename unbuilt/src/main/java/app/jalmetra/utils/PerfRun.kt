/*
 * Holds the results of one performance run: interval, length and refresh settings, CPU clusters,
 * samples, a frame-time histogram, frame counts, thermal transitions, power control, install and
 * memory details, and process windows.
 */
package app.jalmetra.utils

import java.util.TreeMap

/**
 * Because histogramMs is a TreeMap, it iterates its Float keys in ascending order.
 */
class PerfRun(val intervalMs: Long,
                              val runLengthSec: Int,
                              val refreshRateHz: Float,
                              val clusters: List<List<Int>>,
                              val samples: List<PerfSample>,
                              val histogramMs: TreeMap<Float, Long>,
                              val totalFrames: Long,
                              val vsyncMultipleFrames: Long,
                              val thermalTransitions: List<Triple<Float, String, String>>,
                              val powerControl: PerfPowerControl?,
                              val installPath: String?,
                              val installLocation: String?,
                              val totalMemMb: Int?,
                              val processWindows: List<PerfProcessWindow>)
