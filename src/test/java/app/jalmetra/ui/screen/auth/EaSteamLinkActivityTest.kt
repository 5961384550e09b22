package app.jalmetra.ui.screen.auth

import android.os.Looper

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.service.ea.EaSteamLinkGate

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EaSteamLinkActivityTest {
    @Test
    fun theGateOpensTheLinkPageAndReturnsWhenItCloses() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val linked = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { EaSteamLinkGate.link(app) }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(EaSteamLinkActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(EaSteamLinkActivity::class.java, intent).setup()
        assertTrue(!linked.isCompleted)
        activity.get().finish()
        activity.pause().stop().destroy()
        // The dialog's window goes with the posted work; left queued, it would outlive the test.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(linked.isCompleted && linked.getCompleted())
    }
}
