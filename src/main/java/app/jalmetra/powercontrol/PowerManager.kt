package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.metrics.SystemMetricsSources
import com.caltania.container.Container
import java.io.File
import org.json.JSONObject

/**
 * The device's power controls as the tuning code sees them. A power-cap domain
 * ([PowerCap.DOMAINS]) can be capped when the app may write its frequency limit in sysfs and the
 * kernel lists the frequencies to step through; a device that keeps those files to itself (no
 * root) has no domain to cap.
 */
object PowerManager {
    private val CPUFREQ = File("/sys/devices/system/cpu/cpufreq")
    private val DEVFREQ = File("/sys/class/devfreq")
    private val POLICY = Regex("policy[0-9]+")

    // Names of GPU devfreq devices, in the order they are looked for ("gpu" last, as the bus
    // bandwidth device of some chips is named after the GPU too).
    private val GPU_DEVICES = listOf("kgsl-3d", "mali", "gpu")

    /** The domains this device lets the app cap. */
    fun powerCapDomains(): Set<String> = capTables().keys

    /**
     * What the tuning server is told of the power controls: for each domain that can be capped,
     * the number of steps below full power, and the cap that the container at [containerRoot]
     * holds now, when it holds one.
     */
    fun powerControlCapability(containerRoot: File): JSONObject {
        val domains = JSONObject()
        for ((domain, table) in capTables()) domains.put(domain, table.size - 1)
        val result = JSONObject().put("domains", domains)
        val cap = Container(containerRoot.name, containerRoot).getExtra("optimizePowerCap", "")
        PowerCap.decode(cap)?.let { result.put("cap", JSONObject(PowerCap.encode(it))) }
        return result
    }

    // Each domain that can be capped, with its frequencies in ascending order, as
    // PowerCap.stepValue takes them.
    private fun capTables(): Map<String, List<Long>> {
        val tables = LinkedHashMap<String, List<Long>>()
        clusters(CPUFREQ).forEach { (domain, policy) ->
            // Of two performance clusters, the slower one stands for the domain.
            if (domain in tables) return@forEach
            table(File(policy, "scaling_max_freq"), File(policy, "scaling_available_frequencies"))
                ?.let { tables[domain] = it }
        }
        val devices = DEVFREQ.listFiles().orEmpty().sortedBy { it.name }
        GPU_DEVICES.firstNotNullOfOrNull { name -> devices.firstOrNull { it.name.contains(name, ignoreCase = true) } }
            ?.let { table(File(it, "max_freq"), File(it, "available_frequencies")) }
            ?.let { tables["gpu"] = it }
        return tables
    }

    // The frequencies listed in [available], when the app may write the [limit] file.
    private fun table(limit: File, available: File): List<Long>? {
        if (!limit.isFile || !limit.canWrite()) return null
        return runCatching {
            available.readText().trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }.distinct().sorted()
        }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    // One cpufreq policy per CPU cluster, slowest first, each with the domain it stands for:
    // efficiency, performance ..., prime.
    private fun clusters(cpufreq: File): List<Pair<String, File>> {
        val policies = cpufreq.listFiles { f -> f.name.matches(POLICY) }.orEmpty()
            .sortedBy { SystemMetricsSources.readLongFromLine(File(it, "cpuinfo_max_freq").path) ?: 0L }
        return policies.mapIndexed { i, policy ->
            val domain = when {
                policies.size == 1 -> "performance"
                i == 0 -> "efficiency"
                i == policies.size - 1 && policies.size > 2 -> "prime"
                else -> "performance"
            }
            domain to policy
        }
    }

    /**
     * The device's named CPU groups ("efficiency", "performance", "prime") with their cores: one
     * group per cpufreq policy under [cpufreq], with the CPUs its `related_cpus` lists. Empty when
     * the kernel shows no policies.
     */
    fun cpuClusterGroups(cpufreq: File = CPUFREQ): List<Pair<String, List<Int>>> =
        clusters(cpufreq).mapNotNull { (name, policy) ->
            SystemMetricsSources.readFirstLine(File(policy, "related_cpus").path)
                ?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() }
                ?.takeIf { it.isNotEmpty() }?.let { name to it }
        }
}
