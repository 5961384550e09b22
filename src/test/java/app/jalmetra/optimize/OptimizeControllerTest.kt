package app.jalmetra.optimize

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptimizeControllerTest {
    @Before
    fun setUp() {
        PrefManager.init(ApplicationProvider.getApplicationContext())
        PrefManager.optimizeLastPlan = ""
        PrefManager.optimizeAccountChangedAt = 0L
    }

    @Test
    fun onlyAChangeFromAKnownPlanIsAnAccountChange() {
        val revision = OptimizeController.revision.value
        OptimizeController.onPlanRefreshed("basic")
        OptimizeController.onPlanRefreshed("basic")
        assertEquals("basic", PrefManager.optimizeLastPlan)
        assertEquals(0L, PrefManager.optimizeAccountChangedAt)
        assertEquals(revision, OptimizeController.revision.value)

        OptimizeController.onPlanRefreshed("pro")
        assertEquals("pro", PrefManager.optimizeLastPlan)
        assertTrue(PrefManager.optimizeAccountChangedAt > 0L)
        assertEquals(PrefManager.optimizeAccountChangedAt, OptimizeController.accountChangedAt)
        assertEquals(revision + 1, OptimizeController.revision.value)
    }

    @Test
    fun entitlementRecordedBeforeTheAccountChangeIsNotShown() {
        OptimizeController.onPlanRefreshed("basic")
        OptimizeController.onPlanRefreshed("pro")
        val changedAt = OptimizeController.accountChangedAt
        val slot = Entitlement.fromJson(JSONObject("""{"state":"member","tier":"pro"}"""))

        assertNull(OptimizeController.shownEntitlement(OptimizeLocalState(entitlement = slot, entitlementCheckedAt = changedAt - 1)))
        assertSame(slot, OptimizeController.shownEntitlement(OptimizeLocalState(entitlement = slot, entitlementCheckedAt = changedAt + 1)))

        // Of two entitlements after the change the strictly newer one wins; equal times keep the slot's.
        val appWide = Entitlement.fromJson(JSONObject("""{"state":"trial"}"""))
        assertSame(appWide, orAppWide(slot, 20, appWide, 30, 10))
        assertSame(slot, orAppWide(slot, 30, appWide, 30, 10))
    }
}
