package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * Reads single-value kernel nodes (sysfs, procfs) for the metrics samplers. A node that is
 * missing, unreadable or empty reads as null, so callers can fall back to another source.
 */
object SystemMetricsSources {

    /** First line of [path], or null when the node can't be read or is empty. */
    fun readFirstLine(path: String): String? =
        runCatching { File(path).bufferedReader().use { it.readLine() } }.getOrNull()
            ?.takeIf { it.isNotBlank() }

    /** The number on the first line of [path] (e.g. `cpuinfo_max_freq`), or null. */
    fun readLongFromLine(path: String): Long? = readFirstLine(path)?.trim()?.toLongOrNull()
}
