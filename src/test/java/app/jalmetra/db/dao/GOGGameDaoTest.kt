package app.jalmetra.db.dao

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.GOGGame
import app.jalmetra.di.DatabaseModule
import app.jalmetra.di.DatabaseModule_ProvideDatabaseFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GOGGameDaoTest {
    @Test
    fun upsertPreservingInstallStatusKeepsAnInstalledGame() = runBlocking {
        val db = DatabaseModule_ProvideDatabaseFactory.provideDatabase(DatabaseModule(), ApplicationProvider.getApplicationContext())
        val dao = db.gogGameDao()
        dao.insert(GOGGame("1", title = "Old", installSize = 1L))
        dao.insert(GOGGame("2", title = "Kept", isInstalled = true, installPath = "/games/2", installSize = 5L, installedDlcIds = listOf("9")))

        // The store knows nothing of this device: its rows say "not installed".
        dao.upsertPreservingInstallStatus(listOf(GOGGame("1", title = "New", installSize = 7L), GOGGame("2", title = "Renamed", installSize = 8L)))

        val byId = dao.getAllAsList().associateBy { it.id }
        assertEquals(GOGGame("1", title = "New", installSize = 7L), byId.getValue("1"))
        assertEquals(
            GOGGame("2", title = "Renamed", isInstalled = true, installPath = "/games/2", installSize = 5L, installedDlcIds = listOf("9")),
            byId.getValue("2"),
        )
        db.close()
    }
}
