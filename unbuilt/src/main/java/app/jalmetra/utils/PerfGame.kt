/*
 * Groups one process's ID, name, CPU value, thread counts and top threads.
 */
package app.jalmetra.utils

class PerfGame(
    val pid: Int,
    val name: String,
    val cpu: Int,
    val threadCount: Int,
    val dStateThreads: Int,
    val top: List<PerfGameThread>,
)
