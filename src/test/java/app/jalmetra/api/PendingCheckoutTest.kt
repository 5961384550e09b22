package app.jalmetra.api

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PendingCheckoutTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // Runs the main looper until [done], while the settings are written on their own thread.
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun waitingCheckoutIsStoredEncryptedAndComesBackOnTheNextStart() {
        PrefManager.init(context)
        runBlocking { PrefManager.clearJalmeTraTokens() }
        val stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
        stub.answer("POST", "/api/auth/device/token", "HTTP 400\n\n{\"error\":\"authorization_pending\"}")
        val start = AccountApi.DeviceStart("dev-code-42", "USER-CODE", "https://example.invalid/activate", 600, 5)

        // The object outlives a test; the codes another test left are not this start's.
        PendingCheckout.pending.value = emptyList()
        PendingCheckout.begin(start)
        val file = context.preferencesDataStoreFile("settings")
        idleUntil { file.isFile && PrefManager.pendingCheckouts.isNotEmpty() }
        val stored = file.readBytes().toString(Charsets.ISO_8859_1)
        listOf("dev-code-42", "USER-CODE").forEach { assertFalse("plain $it on disk", it in stored) }

        // The next start reads the codes back from the settings.
        PendingCheckout.pending.value = emptyList()
        PendingCheckout.loaded.value = false
        PrefManager.init(context)
        PendingCheckout.init(context)
        idleUntil { PendingCheckout.loaded.value }
        assertEquals(listOf(start), PendingCheckout.pending.value.map { it.start })
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }
}
