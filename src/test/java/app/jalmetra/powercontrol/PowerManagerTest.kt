package app.jalmetra.powercontrol

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import app.jalmetra.ui.component.quickMenus.PowerControlQuickMenuTab
import app.jalmetra.ui.theme.PluviaTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PowerManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val rule = createComposeRule()

    @After
    fun kernelSysfs() {
        System.clearProperty("jalmetra.sysfs")
    }

    // A sysfs folder whose cpufreq holds a policy per cluster: its first CPU and its frequencies (kHz).
    private fun sysfs(vararg clusters: Pair<Int, List<Long>>): File {
        val root = tmp.newFolder("sys")
        for ((cpu, table) in clusters) {
            File(root, "devices/system/cpu/cpufreq/policy$cpu").apply { mkdirs() }.let {
                File(it, "cpuinfo_min_freq").writeText("${table.first()}\n")
                File(it, "cpuinfo_max_freq").writeText("${table.last()}\n")
                File(it, "scaling_available_frequencies").writeText(table.joinToString(" ") + "\n")
                File(it, "scaling_available_governors").writeText("schedutil performance\n")
                File(it, "scaling_governor").writeText("schedutil\n")
                File(it, "scaling_min_freq").writeText("${table[1]}\n")
                File(it, "scaling_max_freq").writeText("${table[1]}\n")
            }
        }
        System.setProperty("jalmetra.sysfs", root.path)
        return root
    }

    private fun showTab() = rule.setContent { PluviaTheme { PowerControlQuickMenuTab() } }

    @Test
    fun clusterGroupsFollowTheCpufreqPoliciesSlowestFirst() {
        val cpufreq = tmp.newFolder("cpufreq")
        for ((policy, maxKhz, cpus) in listOf(Triple("policy7", 3000000, "7"), Triple("policy0", 1800000, "0 1 2 3"), Triple("policy4", 2400000, "4 5 6"))) {
            File(cpufreq, policy).apply { mkdirs() }.let {
                File(it, "cpuinfo_max_freq").writeText("$maxKhz\n")
                File(it, "related_cpus").writeText("$cpus\n")
            }
        }
        val groups = PowerManager.cpuClusterGroups(cpufreq)

        assertEquals(listOf("efficiency" to listOf(0, 1, 2, 3), "performance" to listOf(4, 5, 6), "prime" to listOf(7)), groups)
        // The layout that the metrics take from them.
        assertEquals(listOf("little", "big", "prime"), CpuClusterLayout.fromPowerControl(groups)!!.map { it.kind })
    }

    @Test
    fun theChosenProfileLimitsEachClusterWithinItsOwnTable() {
        val little = listOf(300000L, 614400, 864000, 1017600, 1228800, 1420800, 1612800, 1804800)
        val big = listOf(710400L, 960000, 1209600, 1459200, 1708800, 1958400, 2208000, 2419200)
        val root = sysfs(0 to little, 4 to big)
        showTab()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Performance") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Performance").performClick()

        val cpufreq = File(root, "devices/system/cpu/cpufreq")
        fun limit(policy: String, name: String) = File(cpufreq, "$policy/$name").readText().trim().toLong()
        // The last cluster's maximum is the profile's last write.
        rule.waitUntil(5_000) { limit("policy4", "scaling_max_freq") != big[1] }
        // Each cluster may reach its own maximum, from a floor of its own.
        assertEquals(little.last(), limit("policy0", "scaling_max_freq"))
        assertEquals(big.last(), limit("policy4", "scaling_max_freq"))
        assertEquals(little[6], limit("policy0", "scaling_min_freq"))
        assertEquals(big[6], limit("policy4", "scaling_min_freq"))
    }

    @Test
    fun theChosenProfileKeepsTheGpuAndBusLevelsAsTheKernelHasThem() {
        val root = sysfs(0 to listOf(300000L, 1017600, 1804800))
        val kgsl = File(root, "class/kgsl/kgsl-3d0").apply { mkdirs() }
        mapOf("num_pwrlevels" to "7", "min_pwrlevel" to "5", "max_pwrlevel" to "1").forEach { (name, value) -> File(kgsl, name).writeText("$value\n") }
        val bus = File(root, "class/devfreq/soc:qcom,cpu-cpu-ddr-bw").apply { mkdirs() }
        mapOf("available_frequencies" to "547000 1017000 1555000 2092000", "min_freq" to "1017000", "max_freq" to "1555000").forEach { (name, value) ->
            File(bus, name).writeText("$value\n")
        }
        showTab()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Performance") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Performance").performClick()

        // The bus's maximum is the profile's last write, and a write ends with no newline.
        rule.waitUntil(5_000) { !File(bus, "max_freq").readText().endsWith("\n") }
        assertEquals(listOf("5", "1"), listOf("min_pwrlevel", "max_pwrlevel").map { File(kgsl, it).readText().trim() })
        assertEquals(listOf("1017000", "1555000"), listOf("min_freq", "max_freq").map { File(bus, it).readText().trim() })
    }

    @Test
    fun theGpuLevelsAreReadFromKgslAndTheTabSetsThem() {
        val kgsl = File(sysfs(0 to listOf(300000L, 1804800)), "class/kgsl/kgsl-3d0").apply { mkdirs() }
        mapOf("num_pwrlevels" to "7", "min_pwrlevel" to "6", "max_pwrlevel" to "0", "gpuclk" to "585000000").forEach { (name, value) ->
            File(kgsl, name).writeText("$value\n")
        }
        showTab()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("6") and hasAnySibling(hasText("GPU minimum power level"))).fetchSemanticsNodes().isNotEmpty() }

        // The row's buttons: one level down, one up.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("GPU minimum power level")))[0].performScrollTo().performClick()
        rule.waitUntil(5_000) { File(kgsl, "min_pwrlevel").readText() == "5" }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("5") and hasAnySibling(hasText("GPU minimum power level"))).fetchSemanticsNodes().isNotEmpty() }
    }
}
