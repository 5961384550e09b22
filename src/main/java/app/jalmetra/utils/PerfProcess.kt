/*
 * Holds one process's name, pid, CPU percentage and optional resident memory in MB.
 */
package app.jalmetra.utils

class PerfProcess(val name: String,
                                  val pid: Int,
                                  val cpuPct: Int,
                                  val rssMb: Int?)
