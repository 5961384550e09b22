/*
 * Groups a list of PerfProcess entries under a time t and a window length in milliseconds.
 */
package app.jalmetra.utils

class PerfProcessWindow(val t: Int,
                                        val durationMs: Long,
                                        val processes: List<PerfProcess>)
