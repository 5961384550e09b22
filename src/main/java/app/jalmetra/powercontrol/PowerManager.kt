package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.metrics.SystemMetricsSources
import app.jalmetra.powercontrol.profiles.CpuGovernor
import com.caltania.container.Container

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

import timber.log.Timber

/**
 * The device's power controls as the tuning code sees them. A power-cap domain
 * ([PowerCap.DOMAINS]) can be capped when the app may write its frequency limit in sysfs and the
 * kernel lists the frequencies to step through; a device that keeps those files to itself (no
 * root) has no domain to cap.
 */
object PowerManager {
    // The kernel's sysfs, or the folder that the system property jalmetra.sysfs names.
    private val SYSFS get() = File(System.getProperty("jalmetra.sysfs") ?: "/sys")
    private val CPUFREQ get() = File(SYSFS, "devices/system/cpu/cpufreq")
    private val DEVFREQ get() = File(SYSFS, "class/devfreq")
    private val KGSL get() = File(SYSFS, "class/kgsl/kgsl-3d0")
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

    private val state = MutableStateFlow<PowerControlUiState>(PowerControlUiState.Loading)

    /** What the quick menu's power tab shows; [refreshUiState] reads it anew. */
    val uiState: StateFlow<PowerControlUiState> = state

    /** The session's power profile, as last chosen or edited. */
    @Volatile
    var powerProfile: PowerProfile = PowerProfile()

    val currentProfile: PowerProfile get() = powerProfile

    var powerControlEnabled: Boolean
        get() = powerProfile.enablePowerControl
        set(value) { powerProfile = powerProfile.copy(enablePowerControl = value) }

    var profileName: String
        get() = powerProfile.name
        set(value) { powerProfile = powerProfile.copy(name = value) }

    /** The kernel's settings before the app changed any, captured by the first [beginUpdate]. */
    @Volatile
    var baseline: PowerBaseline? = null
        private set

    /** What the kernel runs now: the slowest cluster's governor and frequency range, the GPU's and the bus's levels. */
    val driverDefaultProfile: PowerProfile
        get() {
            val policy = policies().firstOrNull() ?: return PowerProfile()
            val bus = busDevice()
            return PowerProfile(
                name = "Default",
                governor = CpuGovernor.of(read(policy, "scaling_governor")) ?: CpuGovernor.SCHEDUTIL,
                freqMin = read(policy, "scaling_min_freq").toLongOrNull() ?: 0L,
                freqMax = read(policy, "scaling_max_freq").toLongOrNull() ?: 0L,
                minGpuPowerLevel = level(KGSL, "min_pwrlevel"),
                maxGpuPowerLevel = level(KGSL, "max_pwrlevel"),
                minBusLevel = bus?.let { busLevel(it, "min_freq") } ?: 0,
                maxBusLevel = bus?.let { busLevel(it, "max_freq") } ?: 0,
            )
        }

    /** Whether the app may set the CPU's governor (the kernel lets it write cpufreq). */
    fun isDriverSupported(): Boolean = policies().any { File(it, "scaling_governor").canWrite() }

    fun isGpuSupported(): Boolean = File(KGSL, "min_pwrlevel").canWrite()

    fun isBusSupported(): Boolean = busDevice() != null

    /** Reads the CPU's state and the profiles it offers into [uiState]. */
    fun refreshUiState() {
        val policy = policies().firstOrNull()
        val frequencies = policy?.let(::frequencies).orEmpty()
        val governors = policy?.let { words(it, "scaling_available_governors") }.orEmpty()
        val cpu = policy?.let {
            CpuInfo(read(it, "scaling_governor"), read(it, "scaling_min_freq").toLongOrNull() ?: 0L, read(it, "scaling_max_freq").toLongOrNull() ?: 0L, frequencies)
        }
        val profiles = PowerProfiles.getDefaultProfiles(governors, frequencies, Runtime.getRuntime().availableProcessors())
        val gpu = if (isGpuSupported()) {
            GpuInfo(read(KGSL, "gpuclk").toLongOrNull() ?: 0L, level(KGSL, "min_pwrlevel"), level(KGSL, "max_pwrlevel"), level(KGSL, "num_pwrlevels"))
        } else null
        // The bus's levels are the places of its limits among its available frequencies.
        val bus = busDevice()?.let { d ->
            BusInfo(busLevel(d, "min_freq"), busLevel(d, "max_freq"), words(d, "available_frequencies").size)
        }
        state.value = PowerControlUiState.Success(cpu, powerProfile, profiles, governors, powerControlEnabled, gpu, bus)
    }

    /** Captures the kernel's settings once, before the app's first change. */
    fun beginUpdate() {
        if (baseline != null) return
        val entries = policies().flatMap { policy ->
            listOf("scaling_governor", "scaling_min_freq", "scaling_max_freq").map { PowerBaselineEntry(File(policy, it).path, read(policy, it)) }
        }
        baseline = PowerBaseline(System.currentTimeMillis(), android.os.Process.myPid(), entries)
    }

    fun setGovernor(governor: String) = policies().forEach { write(it, "scaling_governor", governor) }

    var minCpuValue: Long
        get() = powerProfile.freqMin
        set(value) { policies().forEach { write(it, "scaling_min_freq", inClusterTable(it, value).toString()) } }

    var maxCpuValue: Long
        get() = powerProfile.freqMax
        set(value) { policies().forEach { write(it, "scaling_max_freq", inClusterTable(it, value).toString()) } }

    var minGpuPowerLevel: Int
        get() = powerProfile.minGpuPowerLevel
        set(value) { write(KGSL, "min_pwrlevel", value.toString()) }

    var maxGpuPowerLevel: Int
        get() = powerProfile.maxGpuPowerLevel
        set(value) { write(KGSL, "max_pwrlevel", value.toString()) }

    var minBusLevel: Int
        get() = powerProfile.minBusLevel
        set(value) { busDevice()?.let { bus -> busFrequency(bus, value)?.let { write(bus, "min_freq", it) } } }

    var maxBusLevel: Int
        get() = powerProfile.maxBusLevel
        set(value) { busDevice()?.let { bus -> busFrequency(bus, value)?.let { write(bus, "max_freq", it) } } }

    /** Collects a profile's settings and writes them all at [build]. */
    class UpdateBuilder {
        private val steps = mutableListOf<() -> Unit>()

        fun name(name: String) = apply { steps += { profileName = name } }
        fun governor(governor: String) = apply { steps += { setGovernor(governor) } }
        fun minCpuValue(value: Long) = apply { steps += { minCpuValue = value } }
        fun maxCpuValue(value: Long) = apply { steps += { maxCpuValue = value } }
        fun minGpuPowerLevel(level: Int) = apply { steps += { minGpuPowerLevel = level } }
        fun maxGpuPowerLevel(level: Int) = apply { steps += { maxGpuPowerLevel = level } }
        fun minBusLevel(level: Int) = apply { steps += { minBusLevel = level } }
        fun maxBusLevel(level: Int) = apply { steps += { maxBusLevel = level } }

        /** Writes the settings; false when the kernel refused one. */
        fun build(): Boolean = steps.map { runCatching(it).onFailure { e -> Timber.w(e, "Power setting refused") }.isSuccess }.all { it }
    }

    private fun policies(): List<File> = clusters(CPUFREQ).map { it.second }

    private fun read(dir: File, name: String): String = SystemMetricsSources.readFirstLine(File(dir, name).path)?.trim().orEmpty()

    private fun words(dir: File, name: String): List<String> = read(dir, name).split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun write(dir: File, name: String, value: String) = File(dir, name).writeText(value)

    private fun level(dir: File, name: String): Int = read(dir, name).toIntOrNull() ?: 0

    private fun frequencies(policy: File): List<Long> = words(policy, "scaling_available_frequencies").mapNotNull(String::toLongOrNull).sorted()

    // The profiles and the tab's rows step through the slowest cluster's frequencies: a limit from
    // that table lands at the same place in each cluster's own table, so the top of the slowest
    // one is every cluster's own maximum.
    private fun inClusterTable(policy: File, value: Long): Long {
        val reference = policies().firstOrNull()?.let(::frequencies).orEmpty()
        val own = frequencies(policy)
        if (reference.size < 2 || own.isEmpty()) return clampToPolicy(policy, value)
        val at = reference.indexOfFirst { it >= value }.takeIf { it >= 0 } ?: reference.lastIndex
        return own[Math.round(at * own.lastIndex / reference.lastIndex.toFloat())]
    }

    // A cluster's limits stay within what its cores can run.
    private fun clampToPolicy(policy: File, value: Long): Long {
        val min = read(policy, "cpuinfo_min_freq").toLongOrNull() ?: return value
        val max = read(policy, "cpuinfo_max_freq").toLongOrNull() ?: return value
        return value.coerceIn(min, max)
    }

    // The memory bus's bandwidth device, whose levels index its available frequencies.
    private fun busDevice(): File? = DEVFREQ.listFiles().orEmpty().sortedBy { it.name }
        .firstOrNull { d -> BUS_DEVICES.any { d.name.contains(it, ignoreCase = true) } && File(d, "min_freq").canWrite() }

    private fun busFrequency(bus: File, level: Int): String? = words(bus, "available_frequencies").getOrNull(level)

    private fun busLevel(bus: File, name: String): Int = words(bus, "available_frequencies").indexOf(read(bus, name)).coerceAtLeast(0)

    private val BUS_DEVICES = listOf("ddr", "llcc", "bw")
}
