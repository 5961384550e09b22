package app.jalmetra.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionVerdictTest {

    // One sample a second from t=0, GPU pegged with a cool CPU, stored as the sampler stores them.
    private fun gpuBoundSession(seconds: Int): SessionVerdict.Input {
        val buffer = SessionSampleBuffer(clusterCount = 0)
        for (t in 0 until seconds) {
            buffer.add(SessionSample(t = t, fps = 40f, frames = 40, stutterFrames = 0, refreshMultipleFrames = 0, gpuBusy = 95, cpuTotal = 40))
        }
        return SessionVerdict.Input(
            samples = buffer.toList(), intervalSec = buffer.keepEvery, clusterCpuinfoMaxMhz = IntArray(0),
            clusterCores = emptyList(), gpuTopMhz = null, hotThreadName = null, trimEvents = 0,
            designCapDetected = false, fpsCap = 0, stutterShare = null, fpsBy5Min = emptyList(),
            legacyShare = null, refreshHz = 0.0, clusterKinds = null, majorFaultsBy5Min = null,
            memReclaimBy5Min = null, pipelineCompilesBy5Min = null, tessellationPipelines = null,
        )
    }

    private fun verdict(input: SessionVerdict.Input) =
        SessionVerdict.compute(input).properties()["perf_verdict"] as Map<*, *>

    @Test
    fun gpuBoundSessionIsJudgedGpuWithConfidence() {
        val v = verdict(gpuBoundSession(720))
        assertEquals("gpu", v["class"])
        assertEquals(true, v["confident"])
        assertEquals(600, v["gameplay_s"])
        assertEquals("gpu", v["fps_ceiling_reason"])
    }

    @Test
    fun loadPhaseIsNotGameplayAndUnderFiveMinutesStaysNone() {
        // 419 s sampled, the first 120 s are loading: 299 s of gameplay is one short of judging.
        val v = verdict(gpuBoundSession(419))
        assertEquals("none", v["class"])
        assertEquals(299, v["gameplay_s"])
    }
}
