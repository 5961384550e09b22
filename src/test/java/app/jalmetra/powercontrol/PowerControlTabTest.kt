package app.jalmetra.powercontrol

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

import app.jalmetra.ui.component.quickMenus.PowerControlQuickMenuTab

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PowerControlTabTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val sysfs = TemporaryFolder()

    @After
    fun unsetSysfs() {
        System.clearProperty("jalmetra.sysfs")
    }

    @Test
    fun aProfileChosenInTheTabIsWrittenToTheCpusPolicy() {
        val policy = File(sysfs.root, "devices/system/cpu/cpufreq/policy0").apply { mkdirs() }
        mapOf(
            "scaling_governor" to "schedutil",
            "scaling_available_governors" to "powersave schedutil performance",
            "scaling_available_frequencies" to "300000 600000 900000 1200000 1500000 1800000 2100000 2400000",
            "scaling_min_freq" to "300000",
            "scaling_max_freq" to "2400000",
            "cpuinfo_min_freq" to "300000",
            "cpuinfo_max_freq" to "2400000",
        ).forEach { (name, value) -> File(policy, name).writeText(value) }
        System.setProperty("jalmetra.sysfs", sysfs.root.path)

        rule.setContent { PowerControlQuickMenuTab() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Performance").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Performance").performClick()

        rule.waitUntil(5_000) { File(policy, "scaling_governor").readText() == "performance" }
        // The performance profile runs from the upper quarter of the range to the top.
        rule.waitUntil(5_000) { File(policy, "scaling_max_freq").readText() == "2400000" }
        assertEquals("2100000", File(policy, "scaling_min_freq").readText())
        assertEquals("Performance", PowerManager.currentProfile.name)
    }
}
