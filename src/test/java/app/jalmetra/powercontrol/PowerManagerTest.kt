package app.jalmetra.powercontrol

import app.jalmetra.powercontrol.metrics.CpuClusterLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PowerManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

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
}
