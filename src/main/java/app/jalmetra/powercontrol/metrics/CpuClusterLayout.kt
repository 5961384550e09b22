package app.jalmetra.powercontrol.metrics

import app.jalmetra.powercontrol.PowerManager
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

// Device CPU cluster layout (little / big / prime). Discovery, in order:
//   1. PowerManager cluster groups
//   2. per-CPU cpu_capacity from sysfs
//   3. PowerTelemetry's frequency-based clusters
object CpuClusterLayout {

    /**
     * Only capacity- or frequency-derived layouts are cached. A null result is stored too but
     * never returned, so a failed discovery is retried on the next call.
     */
    @Volatile private var derived: List<CpuClusterKind>? = null

    fun device(): List<CpuClusterKind>? {
        runCatching { PowerManager.cpuClusterGroups() }.getOrNull()?.let { groups ->
            fromPowerControl(groups)?.let { return it }
        }
        // PowerManager groups are queried on every call and override the cached layout whenever
        // they map to at least one known kind.
        derived?.let { return it }
        val layout = runCatching { fromCapacities(readCapacities()) }.getOrNull()
            ?: runCatching {
                // Max frequency stands in for capacity here. If a core appears in several
                // clusters, toMap keeps its last pairing.
                fromCapacities(
                    PowerTelemetry.clusterCores.zip(PowerTelemetry.clusterMaxKhz)
                        .flatMap { (cores, maxKhz) -> cores.map { it to maxKhz.toLong() } }
                        .toMap(),
                )
            }.getOrNull()
        derived = layout
        return layout
    }

    /** Maps PowerManager's named groups to cluster kinds, with core lists sorted ascending. */
    fun fromPowerControl(groups: List<Pair<String, List<Int>>>): List<CpuClusterKind>? {
        val nonEmpty = groups.filter { it.second.isNotEmpty() }
        val result = nonEmpty.mapNotNull { (name, cores) ->
            val kind = when (name.lowercase(Locale.ROOT)) {
                "performance" -> "big"
                "prime" -> "prime"
                "efficiency" -> "little"
                else -> null
            } ?: return@mapNotNull null
            CpuClusterKind(cores.sorted(), kind)
        }
        // Null when no group name is recognised, so device() falls through to the capacity
        // sources.
        return result.ifEmpty { null }
    }

    /**
     * Bucket cores by capacity; the biggest bucket is prime, the smallest is little and any
     * middle bucket is big. With a single bucket all cores are big. With only two buckets the
     * smallest is little only when its capacity is below 60 % of the biggest, otherwise big.
     */
    fun fromCapacities(capacities: Map<Int, Long>): List<CpuClusterKind>? {
        val byCapacity = capacities.filterValues { it > 0L }
            .entries.groupBy({ it.value }, { it.key })
            .toSortedMap()            // ascending capacity
        if (byCapacity.isEmpty()) return null
        if (byCapacity.size == 1) return listOf(CpuClusterKind(byCapacity.values.first().sorted(), "big"))
        val lowest = byCapacity.firstKey()
        val highest = byCapacity.lastKey()
        // With two buckets of 400 and 1024, 400 < 614.4 gives little + prime. With 800 and 1024
        // the result is big + prime.
        val hasLittle = byCapacity.size >= 3 || lowest < highest * 0.6
        return byCapacity.map { (capacity, cores) ->
            val kind = when {
                capacity == highest -> "prime"
                capacity == lowest && hasLittle -> "little"
                else -> "big"
            }
            CpuClusterKind(cores.sorted(), kind)
        }
    }

    /**
     * The first cluster containing the core wins. Null for cores outside the layout.
     */
    fun kindOf(layout: List<CpuClusterKind>, core: Int): String? =
        layout.firstOrNull { core in it.cores }?.kind

    /**
     * Per-class share of the busy samples (value above [threshold]), attributed to the cluster
     * of each sample's core, as fractions rounded to two decimals. Null when no layout or
     * nothing was busy this round.
     */
    fun coreShare(
        samples: List<Pair<Int?, Int?>>,   // (value compared against threshold, core index)
        layout: List<CpuClusterKind>?,
        threshold: Int = 50,
    ): Map<String, Double>? {
        layout ?: return null
        if (layout.isEmpty()) return null
        val busyByKind = HashMap<String, Int>()
        var busyCores = 0
        for ((total, core) in samples) {
            // A sample counts as busy only when strictly above the threshold.
            if (total == null || core == null || total <= threshold) continue
            val kind = kindOf(layout, core) ?: continue
            busyByKind[kind] = (busyByKind[kind] ?: 0) + 1
            busyCores++
        }
        if (busyCores == 0) return null
        // Keys are always little, big, prime in that order, with 0.0 for absent kinds. With 2 of 3
        // busy samples the share is 66.67, giving 0.67, so the shares need not sum to exactly 1.
        return linkedMapOf("little" to 0, "big" to 0, "prime" to 0).mapValues { (kind, _) ->
            ((busyByKind[kind] ?: 0) * 100.0 / busyCores).roundToInt() / 100.0
        }
    }

    private fun readCapacities(): Map<Int, Long> {
        val root = File("/sys/devices/system/cpu")
        // Only cpuN directories match, which excludes siblings such as cpufreq. An unreadable root
        // yields an empty map, and fromCapacities turns that into null.
        val dirs = root.listFiles { file -> file.name.matches(Regex("cpu\\d+")) } ?: return emptyMap()
        val result = HashMap<Int, Long>()
        dirs.forEach { dir ->
            val core = dir.name.removePrefix("cpu").toIntOrNull() ?: return@forEach
            // A missing capacity file aborts the whole read, so no partial map is returned.
            val capacity = SystemMetricsSources.readLongFromLine("${dir.path}/cpu_capacity") ?: return emptyMap()
            result[core] = capacity
        }
        return result
    }
}
