package app.jalmetra.optimize

import app.jalmetra.optimize.OptimizeEvidence.Line
import app.jalmetra.optimize.OptimizeEvidence.Offer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OptimizeEvidenceTest {

    // Steady 60 on a 60 Hz display; the gameplay windows fall from 60 to 50.
    private val dropped = Metrics(900, steadyFps = 60.0, fpsBy5Min = listOf(30, 60, 58, 50), refreshHz = 60.0)
    private val flat = Metrics(900, steadyFps = 60.0, fpsBy5Min = listOf(30, 60, 60), stutterShare = 0.004, fpsP10 = 45.0)

    @Test
    fun evidenceLinePerClass() {
        assertEquals(Line.Fps(60, null), OptimizeEvidence.line("gpu", dropped))
        assertEquals(Line.Drop(60, 50), OptimizeEvidence.line("gpu", dropped.copy(throttleOnsetSec = 300)))
        assertEquals(Line.Fps(60, 45), OptimizeEvidence.line("cpu_single", flat))
        assertEquals(Line.Fps(60, null), OptimizeEvidence.line("cpu_multi", flat.copy(fpsP10 = 50.0)))
        assertNull(OptimizeEvidence.line("memory", flat))
        assertEquals(Line.Stutter(1), OptimizeEvidence.line("memory", flat.copy(stutterShare = 0.012)))
        assertEquals(Line.Fps(60, 45), OptimizeEvidence.line("present_locked", flat))
    }

    @Test
    fun offerAndReachedFps() {
        assertEquals(60, OptimizeEvidence.reachedFps(dropped))
        assertNull(OptimizeEvidence.reachedFps(dropped.copy(fpsBy5Min = listOf(30, 56, 50))))
        assertEquals(Offer.Stutter, OptimizeEvidence.offer("memory", dropped, 60))
        assertEquals(Offer.Steady(60, false), OptimizeEvidence.offer("gpu", dropped, null))
        assertEquals(Offer.Steady(60, true), OptimizeEvidence.offer("gpu", dropped.copy(throttleOnsetSec = 300), 0))
        assertEquals(Offer.Heat, OptimizeEvidence.offer("thermal_gpu", flat, null))
        assertEquals(Offer.Smoother, OptimizeEvidence.offer("cpu_single", flat, null))
    }
}
