package app.jalmetra.service.ea

import android.content.Context

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PrefManager
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.GameSource
import app.jalmetra.data.StoreGame
import app.jalmetra.service.store.StoreGames
import app.jalmetra.service.store.refreshLibrary
import app.jalmetra.stubserver.StubServer
import app.jalmetra.utils.CloudSaveBackupManager

import com.caltania.container.ContainerManager

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** EA against the stand-in server: the library from its GraphQL answer, a zip install by byte ranges, and a cloud pull's save backup. */
@RunWith(RobolectricTestRunner::class)
class EaStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(EaGraphQl.URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(EaGraphQl.URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun libraryIsReadFromTheGraphQlAnswerIntoStoreGames(): Unit = runBlocking {
        stub.answer("POST", "/connect/token", """{"access_token":"ea-at","refresh_token":"ea-rt","expires_in":3600}""")
        // One answer serves every operation: each reads only its own field.
        stub.answer(
            "POST", "/graphql",
            """{"data":{
              "me":{"player":{"displayName":"Marlow","pd":"1001"},"ownedGameProducts":{"next":"","items":[
                {"originOfferId":"Origin.OFR.1","product":{"name":"Tidal Run","gameSlug":"tidal-run","baseItem":{"title":"Tidal Run","gameType":"BASE_GAME"}}},
                {"originOfferId":"Origin.OFR.2","product":{"name":"Tidal Run Extra","gameSlug":"tidal-run-extra","baseItem":{"title":"Extra","gameType":"BASE_GAME","baseGameSlug":"tidal-run"}}}]}},
              "legacyOffers":[{"offerId":"Origin.OFR.1","contentId":"777","displayType":"FullGame","isDownloadable":true,"releaseDate":"2020-01-02"}],
              "game":{"keyArt":{"aspect16x9Image":{"path":"https://img/wide.jpg"}},"packArt":{"aspect9x16Image":{"path":"https://img/tall.jpg"}}}}}""",
        )
        assertEquals("Marlow", EaAuthManager.authenticateWithCode(context, "code-1").getOrThrow().displayName)

        assertEquals(1, refreshLibrary(GameSource.EA, context).getOrThrow())

        val game = StoreGames.dao().getBySource("EA").single()
        assertEquals("Tidal Run", game.title)
        assertEquals("Origin.OFR.1", game.productId)
        assertEquals("https://img/tall.jpg", game.coverUrl)
        assertTrue(stub.log().contains("Authorization: Bearer ea-at"))
    }

    @Test
    fun zipInstallFetchesTheEntriesByRangeAndABadCrcFailsIt(): Unit = runBlocking {
        val entries = mapOf("Game/game.exe" to "MZ game code", "__Installer/installerdata.xml" to "<game/>")
        File(stub.folder, StubServer.fileName("GET", "/builds/good.zip")).writeBytes(zip(entries, corrupt = false))
        File(stub.folder, StubServer.fileName("GET", "/builds/bad.zip")).writeBytes(zip(entries, corrupt = true))
        val dir = File(context.filesDir, "ea/tidal")

        val url = "${stub.url}/builds/good.zip"
        val plan = EaZipInstaller.plan(url, dir)
        EaZipInstaller.install(plan, dir, url, { url }) {}

        assertEquals("MZ game code", File(dir, "Game/game.exe").readText())
        assertTrue(stub.log().contains("Range: bytes="))

        val badDir = File(context.filesDir, "ea/bad")
        val badUrl = "${stub.url}/builds/bad.zip"
        try {
            EaZipInstaller.install(EaZipInstaller.plan(badUrl, badDir), badDir, badUrl, { badUrl }) {}
            fail("a corrupt entry installed")
        } catch (expected: IOException) {
            assertFalse(File(badDir, "Game/game.exe").exists())
        }
    }

    @Test
    fun zipInstallReadsDeflatedEntriesThatADataDescriptorFollows(): Unit = runBlocking {
        // ZipOutputStream deflates by default and writes each entry's sizes in a descriptor after its data.
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for ((name, text) in mapOf("Game/game.exe" to "MZ game code", "Game/readme.txt" to "Tidal Run")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
            }
        }
        File(stub.folder, StubServer.fileName("GET", "/builds/deflated.zip")).writeBytes(zip.toByteArray())
        val dir = File(context.filesDir, "ea/deflated")

        val url = "${stub.url}/builds/deflated.zip"
        EaZipInstaller.install(EaZipInstaller.plan(url, dir), dir, url, { url }) {}

        assertEquals("MZ game code", File(dir, "Game/game.exe").readText())
        assertEquals("Tidal Run", File(dir, "Game/readme.txt").readText())
    }

    @Test
    fun aCloudPullsBackupRestoresTheSavesItReplaced(): Unit = runBlocking {
        signInWithGame(7, "Origin.OFR.1")
        // EA names the save folder Windows-style, with backslashes.
        stub.answer(
            "POST", "/graphql",
            """{"data":{"legacyOffers":[{"offerId":"Origin.OFR.1","cloudSaveConfigurationOverride":"<include>%Documents%\\Tidal\\Saves</include>"}]}}""",
        )
        val cloudName = "%Documents%\\\\Tidal\\\\Saves/slot1.sav"
        val md5 = MessageDigest.getInstance("MD5").digest("level 9".toByteArray()).joinToString("") { "%02x".format(it) }
        stub.answer("GET", "/cloudsync/v1/u1/777/manifest", """{"files":[{"name":"$cloudName","md5":"$md5"}]}""")
        stub.answer("POST", "/cloudsync/v1/u1/777/lock", """{"lock":"l1"}""")
        stub.answer("POST", "/cloudsync/v1/authorize", """{"urls":[{"name":"$cloudName","url":"${stub.url}/blobs/slot1"}]}""")
        stub.answer("GET", "/blobs/slot1", "level 9")
        val container = ContainerManager(context).createContainer("EA_7")
        val save = File(container.rootDir, ".wine/drive_c/users/xuser/Documents/Tidal/Saves/slot1.sav")
        save.apply { parentFile?.mkdirs() }.writeText("level 3")

        val pulled = EaCloudSavesManager.pull(context, container, -7, File(context.filesDir, "ea/tidal"), EaCloudPreference.REMOTE, "777")

        assertEquals(EaCloudSavesManager.PullResult.Synced, pulled)
        assertEquals("level 9", save.readText())
        assertTrue(CloudSaveBackupManager.restore(context, CloudSaveBackupManager.listBackups(context, "ea", "-7").single()))
        assertEquals("level 3", save.readText())
    }

    @Test
    fun aCloudPullLeavesTheFilesOfAnExcludedFolderAlone(): Unit = runBlocking {
        signInWithGame(8, "Origin.OFR.2")
        // The include and its exclude both name their folders Windows-style, with backslashes.
        stub.answer(
            "POST", "/graphql",
            """{"data":{"legacyOffers":[{"offerId":"Origin.OFR.2","cloudSaveConfigurationOverride":"<include>%Documents%\\Tidal\\Saves</include><exclude>%Documents%\\Tidal\\Saves\\cache</exclude>"}]}}""",
        )
        stub.answer("GET", "/cloudsync/v1/u1/778/manifest", """{"files":[]}""")
        stub.answer("POST", "/cloudsync/v1/u1/778/lock", """{"lock":"l1"}""")
        stub.answer("POST", "/cloudsync/v1/authorize", """{"urls":[]}""")
        val container = ContainerManager(context).createContainer("EA_8")
        val cached = File(container.rootDir, ".wine/drive_c/users/xuser/Documents/Tidal/Saves/cache/shaders.tmp")
        cached.apply { parentFile?.mkdirs() }.writeText("cache")

        EaCloudSavesManager.pull(context, container, -8, File(context.filesDir, "ea/tidal2"), EaCloudPreference.REMOTE, "778")

        assertEquals("cache", cached.readText())
    }

    /** An EA account signed in, room on the device, and the EA game [appId] ([productId]) in the store table. */
    private suspend fun signInWithGame(appId: Int, productId: String) {
        PrefManager.init(context)
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        File(context.filesDir, "ea/credentials.json").apply { parentFile?.mkdirs() }.writeText(
            """{"access_token":"ea-at","refresh_token":"ea-rt","user_id":"u1","expires_at":${Long.MAX_VALUE}}""",
        )
        StoreGames.dao().insertAll(listOf(StoreGame(appId = appId, source = "EA", productId = productId, title = "Tidal Run")))
        repeat(100) { if (StoreGames.game(appId) == null) Thread.sleep(50) }
    }

    /** A stored (uncompressed) zip of [entries]; with [corrupt] the first entry's data is changed after its CRC is set. */
    private fun zip(entries: Map<String, String>, corrupt: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                val bytes = text.toByteArray()
                zip.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED
                    size = bytes.size.toLong()
                    crc = CRC32().apply { update(bytes) }.value
                })
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        val bytes = out.toByteArray()
        if (corrupt) {
            val at = String(bytes, Charsets.ISO_8859_1).indexOf("MZ game code")
            bytes[at] = 'X'.code.toByte()
        }
        return bytes
    }
}
