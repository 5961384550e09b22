package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * Reads kernel thermal mitigation from `/sys/class/thermal/cooling_device*`, which exposes
 * each cooling device's type and current/maximum state. Frequency-clamping devices
 * (cpufreq, cpu-cluster, gpu) and core-offlining devices are turned into a throttle
 * level from 0 (none) to 3 (heavy).
 */
object KernelThermal {

    enum class Kind { FREQUENCY, CORE_OFFLINE }

    data class CoolingDevice(val type: String, val curState: Int, val maxState: Int)

    private val lock = Any()
    private var scannedRoot: String? = null
    private var cached: List<Pair<File, CoolingDevice>> = emptyList()

    fun kindOf(type: String): Kind? {
        val t = type.trim().lowercase()
        return when {
            // Core offlining — the deepest throttle.
            t.startsWith("thermal-pause") || t.startsWith("pause-cpu") ||
                t.startsWith("cpu-hotplug") || t.startsWith("cpu-isolate") -> Kind.CORE_OFFLINE
            // Frequency clamps (cpufreq per cluster, cpu-cluster aggregates, gpu/kgsl/devfreq gpu).
            t.startsWith("cpufreq") || t.startsWith("cpu-cluster") || t.startsWith("thermal-cluster") ||
                t == "gpu" || t.contains("kgsl") || (t.startsWith("devfreq") && t.contains("gpu")) -> Kind.FREQUENCY
            else -> null
        }
    }

    fun statusOf(devices: List<CoolingDevice>): Int? {
        var sawKernel = false
        var worst = 0f
        for (d in devices) {
            val kind = kindOf(d.type) ?: continue
            // Frequency devices without a usable range are not counted at all.
            if (kind == Kind.FREQUENCY && d.maxState <= 0) continue
            if (kind == Kind.CORE_OFFLINE) {
                // Any active offline state is a hard throttle.
                if (d.curState > 0) return 3
            } else {
                // Clamp cur into 0..max before dividing. For example, cur 3 of max 10 gives 0.3,
                // which maps to level 2, and cur 12 of max 10 counts as 1.0.
                val frac = (d.curState.coerceIn(0, d.maxState)) / d.maxState.toFloat()
                if (frac > worst) worst = frac
            }
            sawKernel = true
        }
        // Null means no recognised device was usable, which differs from 0 (devices present, none
        // throttling).
        if (!sawKernel) return null
        return when {
            worst >= 0.50f -> 3 // GPU/CPU has been capped/clamped heavily.
            worst >= 0.20f -> 2 // Noticeable downclocking.
            worst > 0f -> 1 // Trivial/entry-level thermal mitigation.
            else -> 0
        }
    }

    fun readDevices(root: File): List<CoolingDevice> {
        val list = synchronized(lock) {
            // The device list is scanned once per root; only cur_state is re-read each call.
            if (scannedRoot != root.path) {
                cached = scan(root)
                scannedRoot = root.path
            }
            cached
        }
        return list.mapNotNull { (dir, desc) ->
            val cur = File(dir, "cur_state").readInt() ?: return@mapNotNull null
            desc.copy(curState = cur)
        }
    }

    fun read(root: File = File("/sys/class/thermal")): Int? = statusOf(readDevices(root))

    private fun scan(root: File): List<Pair<File, CoolingDevice>> {
        val children = root.listFiles { f -> f.name.startsWith("cooling_device") }
            ?.sortedBy { it.name } ?: return emptyList()
        return children.mapNotNull { dir ->
            val type = runCatching { File(dir, "type").readText().trim() }.getOrNull()
                ?: return@mapNotNull null
            if (kindOf(type) == null) return@mapNotNull null
            val max = File(dir, "max_state").readInt() ?: return@mapNotNull null
            // curState 0 is a placeholder that readDevices fills from cur_state on every call.
            dir to CoolingDevice(type, 0, max)
        }
    }

    private fun File.readInt(): Int? = runCatching { readText().trim().toInt() }.getOrNull()
}
