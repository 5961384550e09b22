package app.jalmetra.service

import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.enums.LoginResult
import app.jalmetra.events.SteamEvent
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.GameDownloadService.DownloadStatus
import app.jalmetra.ui.component.SteamInviteState
import app.jalmetra.ui.component.inviteFriend
import app.jalmetra.ui.data.Achievement
import app.jalmetra.workshop.WorkshopManager

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking

import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.LZMAOutputStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** SteamService against the Steam stand-in: sign-in, the Steam tables, a depot download, a free licence, workshop items and achievements. */
@RunWith(RobolectricTestRunner::class)
class SteamServiceTest {
    private lateinit var host: SteamStubHost
    private var service: ServiceController<SteamService>? = null
    private val events = LinkedBlockingQueue<SteamEvent>()
    private val onLogon: (SteamEvent.LogonEnded) -> Unit = { events.add(it) }
    private val onConnected: (SteamEvent.Connected) -> Unit = { events.add(it) }

    @Before
    fun setUp() {
        host = SteamStubHost()
        host.file("account.properties", "name=gabe\npassword=secret\nsteamid=76561197960287930\n")
        host.file("packages/100.vdf", "\"100\" { \"appids\" { \"0\" \"10\" \"1\" \"20\" } \"depotids\" { \"0\" \"11\" } }")
        host.file(
            "apps/10.vdf",
            "\"appinfo\" { \"appid\" \"10\" \"common\" { \"name\" \"Ten\" \"type\" \"Game\" } \"config\" { \"installdir\" \"Ten Game\" }" +
                " \"depots\" { \"11\" { \"manifests\" { \"public\" { \"gid\" \"5551\" \"size\" \"9\" } } }" +
                " \"branches\" { \"public\" { \"buildid\" \"77\" } } } }",
        )
        host.file("apps/20.vdf", "\"appinfo\" { \"appid\" \"20\" \"common\" { \"name\" \"Twenty\" \"type\" \"Tool\" } \"extended\" { \"isfreeapp\" \"1\" } }")
        host.file("depots/11/game.exe", "MZ-binary")
        host.file("depots/11/data/level one.txt", "level 1")
        PluviaApp.events.on<SteamEvent.LogonEnded, Unit>(onLogon)
        PluviaApp.events.on<SteamEvent.Connected, Unit>(onConnected)
        service = Robolectric.buildService(SteamService::class.java).create()
        assertEquals(SteamEvent.Connected, next())
    }

    @After
    fun tearDown() {
        PluviaApp.events.off<SteamEvent.LogonEnded, Unit>(onLogon)
        PluviaApp.events.off<SteamEvent.Connected, Unit>(onConnected)
        // The download queue outlives a test.
        GameDownloadService.downloads.value.forEach { GameDownloadService.cancelDownload(service!!.get(), it.key) }
        service?.destroy()
        host.stop()
        host.folder.deleteRecursively()
    }

    private fun next(): SteamEvent? = events.poll(20, TimeUnit.SECONDS)

    private fun signIn() {
        SteamService.logOn("gabe", "secret")
        assertEquals(SteamEvent.LogonEnded("gabe", LoginResult.Success), next())
    }

    private fun <T> waitFor(what: () -> T?): T {
        repeat(200) {
            what()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun signInWithTheRightPasswordStoresTheAccountAndAWrongOneIsRefused() {
        SteamService.logOn("gabe", "wrong")
        assertEquals(SteamEvent.LogonEnded("gabe", LoginResult.Failed, "InvalidPassword"), next())
        assertFalse(SteamService.isLoggedIn)

        signIn()
        assertTrue(SteamService.isLoggedIn)
        assertEquals("gabe", PrefManager.steamUsername)
        assertEquals(76561197960287930L, PrefManager.steamUserSteamId64)
        assertTrue(File(host.folder, "tokens.txt").readText().contains(PrefManager.steamRefreshToken!!))
    }

    @Test
    fun theInviteTabListsTheFriendsAndAnInviteReachesTheFriend() {
        host.file("friends.txt", "76561197960287931 Alyx Vance\n")
        signIn()
        val invites = SteamInviteState(available = true, appId = 10)
        val friend = waitFor { invites.friends.firstOrNull() }
        assertEquals("Alyx Vance", friend.name)
        runBlocking { inviteFriend(friend, invites) }
        assertEquals("76561197960287931 3 steam://run/10", waitFor { File(host.folder, "messages.txt").takeIf { it.exists() }?.readText()?.trim() })
    }

    @Test
    fun aSteamGuardCodeIsAskedForUntilTheRightOneIsGiven() {
        host.file("account.properties", "name=gabe\npassword=secret\nguard=K7Q2P\n")
        SteamService.logOn("gabe", "secret")
        assertEquals(SteamEvent.LogonEnded("gabe", LoginResult.EmailAuth), next())
        assertTrue(SteamService.submitSteamGuardCode("AAAAA"))
        assertEquals(SteamEvent.LogonEnded("gabe", LoginResult.EmailAuth, "InvalidLoginAuthCode"), next())
        assertTrue(SteamService.submitSteamGuardCode("K7Q2P"))
        assertEquals(SteamEvent.LogonEnded("gabe", LoginResult.Success), next())
    }

    @Test
    fun theLicenceListAndProductInfoFillTheSteamTables() {
        signIn()
        val ten = waitFor { SteamService.getAppInfoOf(10) }
        assertEquals("Ten", ten.name)
        assertEquals(100, ten.packageId)
        assertEquals(5551L, ten.depots.getValue(11).manifests.getValue("public").gid)
        assertEquals(77L, ten.branches.getValue("public").buildId)
        assertEquals("Twenty", waitFor { SteamService.getAppInfoOf(20) }.name)
    }

    private fun completed(download: GameDownloadService.QueuedDownload) = waitFor { download.takeIf { it.status == DownloadStatus.COMPLETED } }

    @Test
    fun aDepotDownloadWritesTheDepotsFilesUnderTheAppsFolder() {
        signIn()
        waitFor { SteamService.getAppInfoOf(10) }
        val download = completed(SteamService.downloadApp(10)!!)
        assertEquals(1f, download.info!!.progress)
        val dir = File(SteamService.getAppDirPath(10))
        assertTrue(dir.path.endsWith("Steam/steamapps/common/Ten Game"))
        assertEquals("MZ-binary", File(dir, "game.exe").readText())
        assertEquals("level 1", File(dir, "data/level one.txt").readText())
        assertTrue(waitFor { SteamService.getInstalledApp(10) }.isDownloaded)
    }

    @Test
    fun aPausedDownloadFetchesNoMoreFilesAndItsResumeFetchesOnlyTheMissingOnes() {
        repeat(40) { host.file("depots/11/parts/$it.bin", "part $it") }
        signIn()
        waitFor { SteamService.getAppInfoOf(10) }
        val context = service!!.get()
        val download = SteamService.downloadApp(10)!!
        // Paused in the queue once a file is in.
        download.info!!.addProgressListener { GameDownloadService.pauseDownload(context, download.key) }
        assertTrue(download.info!!.awaitCompletion(30_000))
        val depot = File(host.folder, "depots/11")
        val missing = { depot.walk().filter { it.isFile && !File(SteamService.getAppDirPath(10), it.relativeTo(depot).path).isFile }.toList() }
        Thread.sleep(500)
        val left = missing()
        assertTrue(left.isNotEmpty())
        Thread.sleep(500)
        assertEquals(left, missing())
        assertEquals(DownloadStatus.PAUSED, download.status)

        GameDownloadService.resumeDownload(context, download.key)
        completed(download)
        assertEquals(emptyList<File>(), missing())
        assertEquals(left.sumOf { it.length() }, download.info!!.bytesDownloaded)
        assertTrue(SteamService.getInstalledApp(10)!!.isDownloaded)
    }

    @Test
    fun theInstallDownloadsTheSubscribedWorkshopItemsUnpackedIntoTheGamesSteamSettings() {
        host.file("workshop/10/777/readme.txt", "a mod")
        File(host.folder, "workshop/10/777/level.bin").outputStream().use { out ->
            LZMAOutputStream(out, LZMA2Options(), -1L).use { it.write("packed level".toByteArray()) }
        }
        host.file("depots/11/bin/steam_settings/steam_appid.txt", "10")
        signIn()
        waitFor { SteamService.getAppInfoOf(10) }
        completed(SteamService.downloadApp(10)!!)
        val manager = WorkshopManager(10)
        assertTrue(manager.contentDir.path.endsWith("Steam/steamapps/workshop/content/10"))
        assertEquals("a mod", File(manager.contentDir, "777/readme.txt").readText())
        assertEquals("packed level", File(manager.contentDir, "777/level.bin").readText())
        assertEquals("packed level", File(SteamService.getAppDirPath(10), "bin/steam_settings/mods/777/level.bin").readText())
    }

    @Test
    fun theAchievementsComeFromTheStandInsStatsFile() {
        host.file(
            "apps/10.stats",
            "\"10\" { \"stats\" { \"1\" { \"type\" \"4\" \"bits\" {" +
                " \"0\" { \"name\" \"WIN\" \"display\" { \"name\" { \"english\" \"Winner\" } \"desc\" \"Win once\" } \"unlocked\" \"1700000000\" }" +
                " \"1\" { \"name\" \"LOSE\" \"display\" { \"name\" \"Loser\" \"hidden\" \"1\" } } } } } }",
        )
        signIn()
        val achievements = Achievement.fromSteam(10, runBlocking { SteamService.fetchUserStatsForApp(10) }!!)
        assertEquals(listOf("Winner" to 1700000000L, "Loser" to 0L), achievements.map { it.name to it.unlockTime })
        assertTrue(achievements[1].hidden)
    }
}
