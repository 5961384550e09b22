/*
 * Finds a readable GPU current-frequency file in sysfs, derives the matching max and
 * available-frequency files from it, and reads values as MHz. discoverCurPath tries fixed kgsl
 * paths first, then devfreq directories whose path names a GPU-like token. maxPath and topMhz take
 * that path as input, so it is found first.
 */
package app.jalmetra.utils

import app.jalmetra.powercontrol.metrics.SystemMetricsSources
import java.io.File
import java.util.Locale

object PerfGpuClock {
    fun discoverCurPath(): String? =
        listOf(
            "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
            "/sys/class/kgsl/kgsl-3d0/gpuclk",
            "/sys/class/kgsl/kgsl-3d0/clock_mhz",
        ).firstOrNull { File(it).canRead() }
            ?: listOf(File("/sys/class/devfreq"), File("/sys/devices/virtual/devfreq"))
                .mapNotNull { root ->
                    root.listFiles { it.isDirectory }?.firstNotNullOfOrNull { dir ->
                        val name = dir.path.lowercase(Locale.US)
                        // Matches the lowercased path against any of these substrings; the first
                        // readable match in the first root that has one wins.
                        if (!listOf("gpu", "mali", "g3d", "kgsl").any(name::contains)) {
                            null
                        } else {
                            File(dir, "cur_freq").takeIf { it.canRead() }?.path
                        }
                    }
                }
                .firstOrNull()

    fun maxPath(cur: String?) =
        when {
            cur == null -> null
            // && binds tighter than ||, so gpuclk always maps to max_gpuclk, while other kgsl
            // paths map to it only when it is readable.
            cur == "/sys/class/kgsl/kgsl-3d0/gpuclk" ||
                cur.startsWith("/sys/class/kgsl/kgsl-3d0/") &&
                File("/sys/class/kgsl/kgsl-3d0/max_gpuclk").canRead() -> "/sys/class/kgsl/kgsl-3d0/max_gpuclk"
            cur == "/sys/class/kgsl/kgsl-3d0/clock_mhz" -> "/sys/class/kgsl/kgsl-3d0/max_clock_mhz"
            // For example, /sys/class/devfreq/x.gpu/cur_freq becomes
            // /sys/class/devfreq/x.gpu/max_freq.
            cur.endsWith("/cur_freq") -> cur.removeSuffix("cur_freq") + "max_freq"
            else -> null
        }?.takeIf { File(it).canRead() }

    /**
     * Returns the largest number in the whitespace-separated list, converted to MHz, or null when
     * nothing parses.
     */
    fun topMhz(cur: String?) =
        (
            when {
                cur == null -> null
                // kgsl paths outside devfreq use gpu_available_frequencies; every other path uses
                // available_frequencies in its own directory.
                cur.startsWith("/sys/class/kgsl/kgsl-3d0") && "/devfreq/" !in cur ->
                    "/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies"
                else -> cur.substringBeforeLast('/') + "/available_frequencies"
            }
        )?.let(SystemMetricsSources::readFirstLine)?.trim()?.split(Regex("\\s+"))
            ?.mapNotNull(String::toLongOrNull)?.maxOrNull()?.let(::toMhz)

    /**
     * A null path, or a line that does not parse, gives null.
     */
    fun readMhz(path: String?) = path?.let(SystemMetricsSources::readLongFromLine)?.let(::toMhz)

    // Values from 100,000,000 up are taken as Hz, from 100,000 up as kHz, smaller ones as MHz.
    fun toMhz(value: Long): Int = (when { value >= 100_000_000 -> value / 1_000_000; value >= 100_000 -> value / 1_000; else -> value }).toInt()
}
