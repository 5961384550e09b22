package app.jalmetra.powercontrol.metrics

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SessionMetricsTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun sample(fps: Float, frameMs: Float, coreMax: Float, gpuPct: Float?, gpuFrameMs: Float?, headroom: Float?) =
        BottleneckInput(fps, frameMs, 0, 60f, coreMax - 10f, coreMax, gpuPct, gpuFrameMs, headroom, null)

    @Test
    fun theClassifierLabelsGpuBoundThermalAndCappedSamples() {
        // The GPU's own frame time fills the frame.
        assertEquals(Bottleneck.GPU, BottleneckClassifier.classify(sample(40f, 25f, 60f, 95f, 24f, 0.5f)))
        assertEquals(Bottleneck.GPU_THERMAL, BottleneckClassifier.classify(sample(40f, 25f, 60f, 95f, 24f, 0.97f)))
        // Nothing saturated, but the device is out of thermal headroom.
        assertEquals(Bottleneck.THERMAL, BottleneckClassifier.classify(sample(40f, 25f, 50f, 50f, null, 0.97f)))
        // Locked at the display's rate with light loads.
        assertEquals(Bottleneck.CAPPED, BottleneckClassifier.classify(sample(60f, 16.7f, 40f, 30f, 8f, 0.5f)))
    }

    @Test
    fun theCpuSamplerComputesBusyPercentagesBetweenTwoProcStatTexts() {
        val stat = folder.newFile("stat")
        val sampler = CpuUsageSampler(stat)
        stat.writeText("cpu  100 0 100 800 0 0 0\ncpu0 50 0 50 400 0 0 0\ncpu1 50 0 50 400 0 0 0\nintr 1 2 3\n")
        sampler.sample()
        stat.writeText("cpu  200 0 200 1000 0 0 0\ncpu0 150 0 50 400 0 0 0\ncpu1 50 0 150 600 0 0 0\nintr 1 2 3\n")
        val reading = sampler.sample()!!
        assertEquals(CpuUsageSource.PROC_STAT, reading.source)
        assertEquals(50, reading.percent)
        // The cores' own baseline is taken with the first delta, so they read from the next text on.
        stat.writeText("cpu  300 0 300 1200 0 0 0\ncpu0 250 0 50 500 0 0 0\ncpu1 50 0 250 700 0 0 0\n")
        val cores = sampler.sample()!!
        assertEquals(50, cores.percent)
        assertEquals(50, cores.coreMaxPercent)
        assertEquals(listOf(100L, 100L), cores.coreBusyTicks!!.toList())
    }
}
