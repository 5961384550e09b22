package app.jalmetra.powercontrol.fan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FanTempControllerTest {
    @Test
    fun theFanRampsWithinItsLimitsAndGoesFullAtTheMaximumTemperature() {
        val fan = FanTempController()
        var last = 20
        repeat(60) {
            val percent = fan.update(85.0, 1.0)
            // At most the ramp's 3 % a second, in steps of 5 %.
            assertTrue("$last -> $percent", percent - last in 0..5 && percent % 5 == 0 && percent in 20..100)
            last = percent
        }
        assertTrue(last >= 80)
        assertEquals(100, fan.update(91.0, 1.0))
        assertTrue(fan.overrideEngaged)
    }
}
