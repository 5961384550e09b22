package app.jalmetra.billing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingTest {
    @Test
    fun billingStaysOffWhenNotInstalledFromPlay(): Unit = runBlocking {
        val app: Application = ApplicationProvider.getApplicationContext()
        PlayBilling.init(app)

        assertFalse(PlayBilling.enabled(app))
        PlayBilling.refresh()
        assertEquals(emptyList<PlayBilling.Plan>(), PlayBilling.plans())
        assertFalse(PlayBilling.hasActivePlan.value)
    }
}
