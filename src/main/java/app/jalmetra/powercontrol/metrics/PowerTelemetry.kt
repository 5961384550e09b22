package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * The device's CPU clusters as the telemetry sees them: cores that share one
 * `cpuinfo_max_freq` form a cluster, listed from the slowest to the fastest.
 */
object PowerTelemetry {

    // The topology doesn't change while the app runs, so sysfs is read once.
    private val clusters: List<Pair<List<Int>, Long>> by lazy {
        val dirs = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
            ?: return@lazy emptyList()
        dirs.mapNotNull { dir ->
            val core = dir.name.removePrefix("cpu").toIntOrNull() ?: return@mapNotNull null
            val maxKhz = SystemMetricsSources.readLongFromLine("${dir.path}/cpufreq/cpuinfo_max_freq")
            maxKhz?.takeIf { it > 0 }?.let { core to it }
        }.groupBy({ it.second }, { it.first }).toSortedMap()
            .map { (maxKhz, cores) -> cores.sorted() to maxKhz }
    }

    /** Core indices of each cluster, in cluster order. */
    val clusterCores: List<List<Int>> get() = clusters.map { it.first }

    /** Hardware top clock (kHz) of each cluster, index-aligned with [clusterCores]. */
    val clusterMaxKhz: List<Long> get() = clusters.map { it.second }
}
