package app.jalmetra.service.gog

import android.content.Context

import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PluviaApp
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GOGGame
import app.jalmetra.stubserver.StubServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.DeflaterOutputStream

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** GOG against the stand-in server: sign-in, library sync and a generation-2 chunk download. */
@RunWith(RobolectricTestRunner::class)
class GOGServiceTest {
    private val app: PluviaApp = ApplicationProvider.getApplicationContext()
    private val context: Context = app
    private lateinit var stub: StubServerHost
    private lateinit var service: GOGService

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(GOGConstants.URL_PROPERTY, stub.url)
        stub.answer("GET", "/token", """{"access_token":"at-1","refresh_token":"rt-1","user_id":"42","expires_in":3600}""")
        runBlocking { GOGAuthManager.authenticateWithCode(context, "code-1").getOrThrow() }
        service = Robolectric.buildService(GOGService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.onDestroy()
        System.clearProperty(GOGConstants.URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun libraryAnswerFillsTheGameTable(): Unit = runBlocking {
        stub.answer("GET", "/user/data/games", """{"owned":[100,101]}""")
        stub.answer(
            "GET", "/products/100",
            """{"id":100,"title":"Gamma Quest","slug":"gamma_quest","game_type":"game","images":{"icon":"//img/icon.png"}}""",
        )
        stub.answer("GET", "/products/101", """{"id":101,"title":"Gamma Quest: Extra","game_type":"dlc"}""")

        assertEquals(2, GOGService.refreshLibrary().getOrThrow())

        assertEquals(listOf("Gamma Quest"), app.gogGameDao.getAllAsList().map { it.title })
        assertEquals("https://img/icon.png", app.gogGameDao.getById("100")!!.iconUrl)
        assertTrue(app.gogGameDao.getById("101")!!.exclude)
        // The token exchange stored the account, and each call carried its token.
        assertTrue(GOGAuthManager.isLoggedIn(context))
        assertTrue(stub.log().contains("Authorization: Bearer at-1"))
    }

    @Test
    fun downloadAssemblesTheChunksIntoTheGameFiles(): Unit = runBlocking {
        val files = serveBuild(tamperWith = null)
        val dir = File(context.filesDir, "games/gamma")
        val info = DownloadInfo(1, 100, CopyOnWriteArrayList(listOf(100)))

        service.gogDownloadManager.downloadGame("100", dir, emptySet(), "english", info).getOrThrow()

        for ((path, content) in files) assertEquals(content, File(dir, path).readText())
        assertFalse(File(dir, ".gog-chunks").exists())
        val game = app.gogGameDao.getById("100")!!
        assertTrue(game.isInstalled)
        assertEquals(dir.path, game.installPath)
    }

    @Test
    fun chunkWhoseHashDoesNotMatchFailsTheDownload(): Unit = runBlocking {
        serveBuild(tamperWith = "world")
        val dir = File(context.filesDir, "games/gamma")
        val info = DownloadInfo(1, 100, CopyOnWriteArrayList(listOf(100)))

        val result = service.gogDownloadManager.downloadGame("100", dir, emptySet(), "english", info)

        assertTrue(result.exceptionOrNull()!!.message!!.contains("could not be downloaded intact"))
        assertFalse(app.gogGameDao.getById("100")!!.isInstalled)
    }

    /**
     * Serves game 100's build: "bin/game.exe" in two chunks ("hello ", "world") and "readme.txt"
     * in one; the chunk holding [tamperWith] is served with other bytes. Returns the files.
     */
    private fun serveBuild(tamperWith: String?): Map<String, String> {
        app.let { runBlocking { it.gogGameDao.insert(GOGGame(id = "100", title = "Gamma Quest")) } }
        val files = mapOf("bin/game.exe" to listOf("hello ", "world"), "readme.txt" to listOf("read me"))
        val items = JSONArray()
        for ((path, parts) in files) {
            val chunks = JSONArray()
            for (part in parts) {
                val compressed = deflate(part.toByteArray())
                val hash = md5(compressed)
                chunks.put(JSONObject().put("md5", md5(part.toByteArray())).put("size", part.length).put("compressedMd5", hash).put("compressedSize", compressed.size))
                serve("/store/${hash.take(2)}/${hash.substring(2, 4)}/$hash", if (part == tamperWith) deflate("other".toByteArray()) else compressed)
            }
            items.put(JSONObject().put("type", "DepotFile").put("path", path.replace('/', '\\')).put("chunks", chunks).put("md5", md5(parts.joinToString("").toByteArray())))
        }
        val depot = deflate(JSONObject().put("depot", JSONObject().put("items", items)).toString().toByteArray())
        val depotHash = md5(depot)
        serve("/content-system/v2/meta/${depotHash.take(2)}/${depotHash.substring(2, 4)}/$depotHash", depot)
        val build = JSONObject().put("baseProductId", "100").put("installDirectory", "Gamma Quest")
            .put("depots", JSONArray().put(JSONObject().put("productId", "100").put("languages", JSONArray().put("*")).put("manifest", depotHash).put("size", 18)))
        serve("/manifests/build-1", deflate(build.toString().toByteArray()))
        stub.answer("GET", "/products/100/os/windows/builds", """{"items":[{"generation":2,"link":"${stub.url}/manifests/build-1"}]}""")
        stub.answer("GET", "/products/100/secure_link", """{"urls":[{"url_format":"{base_url}/store","parameters":{"base_url":"${stub.url}"}}]}""")
        return files.mapValues { it.value.joinToString("") }
    }

    private fun serve(path: String, bytes: ByteArray) = File(stub.folder, StubServer.fileName("GET", path)).writeBytes(bytes)

    private fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun md5(bytes: ByteArray): String = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
