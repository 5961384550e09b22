package app.jalmetra.sync

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PluviaApp
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.service.gog.GOGService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrontendSyncManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val service = Robolectric.buildService(GOGService::class.java).create()

    @After
    fun tearDown() {
        FrontendSyncManager.changeDirectory(GameSource.GOG, "", false)
        service.destroy()
    }

    @Test
    fun anInstalledGogGameGetsItsShortcutFromTheGogTable(): Unit = runBlocking {
        val app: PluviaApp = ApplicationProvider.getApplicationContext()
        app.gogGameDao.insert(GOGGame(id = "1207658924", title = "Tide Runner", isInstalled = true, installPath = "/games/tide"))
        val dir = tmp.newFolder("gog")
        FrontendSyncManager.changeDirectory(GameSource.GOG, dir.path, false)

        FrontendSyncManager.resyncAll()

        val shortcut = File(dir, "Tide Runner.gog")
        repeat(50) { if (!shortcut.isFile) Thread.sleep(100) }
        assertEquals("GOG_1207658924", shortcut.readText())
    }

    @Test
    fun twoGamesWhoseTitlesGiveOneFileNameGetAShortcutEach() {
        val dir = tmp.newFolder("gog")

        FrontendSyncManager.sync(dir, ".gog", mapOf("GOG_1" to "A:B", "GOG_2" to "A B"))

        assertEquals(setOf("GOG_1", "GOG_2"), dir.listFiles()!!.map { it.readText() }.toSet())
    }
}
