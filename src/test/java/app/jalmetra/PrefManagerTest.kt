package app.jalmetra

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.EulaInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        PrefManager.init(context)
    }

    private fun prefs() = runBlocking { PrefManager.dataStore.data.first() }

    @Test
    fun settingsSurviveANewProcess() {
        PrefManager.launcherOrientation = 6
        PrefManager.fexCodeMapUploadEnabled = false
        runBlocking { setPref(PrefManager.PREFERRED_FAMILY_LENDERS_JSON, "{\"440\":7}") }
        val before = PrefManager.dataStore

        // A new process opens a new store on the same file.
        PrefManager.init(context)

        assertTrue(before !== PrefManager.dataStore)
        assertEquals(6, PrefManager.launcherOrientation)
        assertFalse(PrefManager.fexCodeMapUploadEnabled)
        assertEquals("{\"440\":7}", prefs()[PrefManager.PREFERRED_FAMILY_LENDERS_JSON])
        runBlocking { removePref(PrefManager.PREFERRED_FAMILY_LENDERS_JSON) }
        assertNull(prefs()[PrefManager.PREFERRED_FAMILY_LENDERS_JSON])
    }

    @Test
    fun tokensAndPendingCheckoutsAreStoredEncrypted() {
        val checkouts = "[{\"device_code\":\"dev-code-42\",\"user_code\":\"USER-CODE\"}]"
        runBlocking {
            PrefManager.dataStore.edit {
                saveJalmeTraTokensEdit(
                    it,
                    Crypto.encrypt("access-token-1".toByteArray()),
                    Crypto.encrypt("refresh-token-1".toByteArray()),
                )
            }
            PrefManager.savePendingCheckouts(checkouts)
        }
        PrefManager.init(context)

        val stored = context.preferencesDataStoreFile("settings").readBytes().toString(Charsets.ISO_8859_1)
        listOf("access-token-1", "refresh-token-1", "dev-code-42", "USER-CODE").forEach {
            assertFalse("plain $it on disk", it in stored)
        }
        assertEquals(checkouts, PrefManager.pendingCheckouts)
        assertArrayEquals(
            "refresh-token-1".toByteArray(),
            Crypto.decrypt(prefs()[PrefManager.JALMETRA_REFRESH_TOKEN_ENC]!!),
        )
        assertTrue(PrefManager.jalmeTraSignedIn.value)

        // A null access token drops the stored one but keeps the refresh token; "" drops the checkouts.
        runBlocking {
            PrefManager.dataStore.edit { saveJalmeTraTokensEdit(it, null, Crypto.encrypt("refresh-token-2".toByteArray())) }
            PrefManager.savePendingCheckouts("")
        }
        assertNull(prefs()[PrefManager.JALMETRA_ACCESS_TOKEN_ENC])
        assertNull(prefs()[PrefManager.PENDING_CHECKOUTS_ENC])
        assertEquals("", PrefManager.pendingCheckouts)
    }

    @Test
    fun cryptoRejectsTamperedDataAndUsesAFreshIv() {
        val sealed = Crypto.encrypt("secret".toByteArray())
        assertFalse(sealed.contentEquals(Crypto.encrypt("secret".toByteArray())))
        sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
        assertThrows(Exception::class.java) { Crypto.decrypt(sealed) }
    }

    @Test
    fun acceptedEulasAreMergedAndABadStoredSetIsReplaced() {
        runBlocking {
            setPref(PrefManager.ACCEPTED_STEAM_EULAS, "not json")
            markSteamEulasAccepted(listOf(EulaInfo("440:eula:1"), EulaInfo("440:eula:1")))
            markSteamEulasAccepted(listOf(EulaInfo("570:eula:2")))
        }
        assertEquals("[\"440:eula:1\",\"570:eula:2\"]", prefs()[PrefManager.ACCEPTED_STEAM_EULAS])
    }

    @Test
    fun preferredFamilyLenderIsSetAndClearedPerApp() {
        runBlocking {
            setPreferredFamilyLender(76561198000000001L, 440)
            setPreferredFamilyLender(76561198000000002L, 570)
            setPreferredFamilyLender(0L, 440)
        }
        val json = prefs()[PrefManager.PREFERRED_FAMILY_LENDERS_JSON]!!
        assertEquals(mapOf(570 to 76561198000000002L), PrefManager.decodePreferredFamilyLenders(json))

        runBlocking { setPreferredFamilyLender(null, 570) }
        assertNull(prefs()[PrefManager.PREFERRED_FAMILY_LENDERS_JSON])
    }
}
