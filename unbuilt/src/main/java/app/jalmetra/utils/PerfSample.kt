/*
 * Holds the readings taken at one sampling time t, grouped as frame timing, CPU, GPU, thermal,
 * memory, game process and per-process CPU. Every reading except t, procs and capActive is
 * nullable, so each consumer must handle a missing value for any of them on its own.
 */
package app.jalmetra.utils

/**
 * This is a plain class, not a data class, so two samples are equal only if they are the same
 * object. The constructor stores the cores, clusterCurMhz and clusterMaxMhz arrays as passed, so
 * later writes to those arrays show through here.
 */
class PerfSample(val t: Int,
                                 // Frame timing
                                 val fps: Float?,
                                 val frameP50Ms: Float?,
                                 val frameP99Ms: Float?,
                                 val frameMaxMs: Float?,  // peak frame time
                                 // CPU
                                 val cpuTotal: Int?,
                                 val iowait: Int?,
                                 val cores: IntArray?,
                                 val clusterCurMhz: IntArray?,
                                 val clusterMaxMhz: IntArray?,
                                 // GPU
                                 val gpuBusy: Int?,
                                 val gpuMhz: Int?,
                                 // Thermal
                                 val thermalStatus: Int?,
                                 val thermalHeadroom: Float?,
                                 val cpuTempC: Int?,
                                 val batteryTempC: Int?,
                                 val skinTempC: Int?,
                                 // Memory
                                 val availMb: Int?,
                                 val lowMemory: Boolean?,
                                 val pssMb: Int?,
                                 val gameRssMb: Int?,
                                 // Game process
                                 val game: PerfGame?,
                                 val wineserverCpu: Int?,
                                 // Per-process CPU usage
                                 val procs: List<PerfProcess>,
                                 // Whether a power cap was active at sample time
                                 val capActive: Boolean)
