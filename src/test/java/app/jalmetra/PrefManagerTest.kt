package app.jalmetra

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.EulaInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
