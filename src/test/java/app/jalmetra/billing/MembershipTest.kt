package app.jalmetra.billing

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        PrefManager.init(context)
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
        runBlocking { PrefManager.saveJalmeTraTokens("access-1", "refresh-1") }
    }

    @After
    fun tearDown() {
        // The tokens, the fetched account and the plan go, so later tests start unpaid.
        runBlocking { AccountApi.signOut() }
        PlayBilling.hasActivePlan.value = false
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun notMemberWhenAccountSaysFreeMemberWhenPlanSaysSo(): Unit = runBlocking {
        stub.answer("GET", "/api/account", """{"id":"u-1","tier":"none","trial_available":false}""")
        Membership.refresh()
        assertFalse(Membership.isMember())
        assertEquals("trial_used", Membership.aiPlan())

        // The stand-in server answers unpaid, so the paid plan is set here.
        PlayBilling.hasActivePlan.value = true
        assertTrue(Membership.isMember())
        assertFalse(Membership.aiTrialOffered())
    }
}
