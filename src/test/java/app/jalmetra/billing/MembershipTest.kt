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
        // The tokens and the fetched account go, so later tests start unpaid.
        runBlocking { AccountApi.signOut() }
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun notMemberWhenAccountSaysFreeMemberWhenPlanSaysSo(): Unit = runBlocking {
        stub.answer("GET", "/api/account", """{"id":"u-1","tier":"none","trial_available":true}""")
        Membership.refresh()
        assertFalse(Membership.isMember())
        assertTrue(Membership.aiTrialOffered())

        stub.answer("GET", "/api/account", """{"id":"u-1","tier":"pro","trial_available":false}""")
        Membership.refresh()
        assertTrue(Membership.isMember())
        assertEquals("pro", Membership.aiPlan())
    }
}
