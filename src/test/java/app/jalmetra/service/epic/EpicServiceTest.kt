package app.jalmetra.service.epic

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PluviaApp
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.service.epic.manifest.ChunkInfo
import app.jalmetra.service.epic.manifest.ChunkPart
import app.jalmetra.service.epic.manifest.CustomFields
import app.jalmetra.service.epic.manifest.FileManifest
import app.jalmetra.service.epic.manifest.writeFString
import app.jalmetra.stubserver.StubServer
import app.jalmetra.utils.PlatformOAuthHandlers

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.DeflaterOutputStream

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Epic against the stand-in server: sign-in, library sync and a chunk download from a binary manifest. */
@RunWith(RobolectricTestRunner::class)
class EpicServiceTest {
    private val app: PluviaApp = ApplicationProvider.getApplicationContext()
    private val context: Context = app
    private lateinit var stub: StubServerHost
    private lateinit var service: EpicService

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(EpicConstants.URL_PROPERTY, stub.url)
        stub.answer(
            "POST", "/account/api/oauth/token",
            """{"access_token":"eg1-at","refresh_token":"eg1-rt","account_id":"acc-1","displayName":"Fern Fan","expires_in":7200}""",
        )
        runBlocking { EpicAuthManager.authenticateWithCode(context, "code-1").getOrThrow() }
        service = Robolectric.buildService(EpicService::class.java).create().get()
    }

    @After
    fun tearDown() {
        service.onDestroy()
        System.clearProperty(EpicConstants.URL_PROPERTY)
        stub.stop()
    }

    /** The library answer: the game Fern and its DLC FernSeeds. */
    private fun answerLibrary() {
        stub.answer(
            "GET", "/library/api/public/items",
            """{"records":[{"namespace":"ns1","catalogItemId":"cat1","appName":"Fern"},{"namespace":"ns1","catalogItemId":"cat2","appName":"FernSeeds"}]}""",
        )
        stub.answer(
            "GET", "/catalog/api/shared/namespace/ns1/bulk/items",
            """{"cat1":{"title":"Fern","developer":"Leafworks","keyImages":[{"type":"DieselGameBoxTall","url":"https://img/fern.jpg"}]},
               "cat2":{"title":"Fern: Seeds","mainGameItem":{"id":"cat1"}}}""",
        )
    }

    @Test
    fun libraryAnswerFillsTheGameTable(): Unit = runBlocking {
        answerLibrary()

        assertEquals(2, EpicService.refreshLibrary(context).getOrThrow())

        val games = app.epicGameDao.getAllAsList().associateBy { it.appName }
        assertEquals("Leafworks", games.getValue("Fern").developer)
        assertEquals("https://img/fern.jpg", games.getValue("Fern").artPortrait)
        assertTrue(games.getValue("FernSeeds").isDLC)
        assertEquals("Fern", games.getValue("FernSeeds").baseGameAppName)
        assertEquals("Fern Fan", EpicAuthManager.loadCredentials(context)!!.displayName)
        assertTrue(stub.log().contains("Authorization: bearer eg1-at"))
    }

    @Test
    fun theLibraryReadAfterSignInOutlastsTheSignInScreen(): Unit = runBlocking {
        answerLibrary()
        val screen = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry.createUnsafe(this).apply { currentState = Lifecycle.State.RESUMED }
        }

        PlatformOAuthHandlers.handleEpicAuthentication(context, "code-2", screen.lifecycleScope, {}, { throw AssertionError(it) }, {}, {})
        screen.lifecycle.currentState = Lifecycle.State.DESTROYED

        repeat(100) { if (app.epicGameDao.getAllAsList().size == 2) return@runBlocking else Thread.sleep(100) }
        fail("the library was not read")
    }

    @Test
    fun downloadAssemblesTheChunksIntoTheGameFiles(): Unit = runBlocking {
        val game = serveBuild(tampered = false)
        val dir = File(context.filesDir, "games/fern")

        service.epicDownloadManager.downloadGame(listOf(game), dir, DownloadInfo(1, game.id, CopyOnWriteArrayList())).getOrThrow()

        assertEquals("hello world", File(dir, "Fern.exe").readText())
        assertEquals("seed", File(dir, "data/seed.txt").readText())
        assertFalse(File(dir, ".chunks").exists())
        val installed = EpicService.getEpicGameOf(game.id)!!
        assertTrue(installed.isInstalled)
        assertEquals("Fern.exe", installed.executable)
        assertEquals("Redist/vc_redist.exe", EpicInstallState.read(dir.path)!!.prereqPath)
    }

    @Test
    fun chunkWhoseHashDoesNotMatchFailsTheDownload(): Unit = runBlocking {
        val game = serveBuild(tampered = true)
        val dir = File(context.filesDir, "games/fern")

        val result = service.epicDownloadManager.downloadGame(listOf(game), dir, DownloadInfo(1, game.id, CopyOnWriteArrayList()))

        assertTrue(result.exceptionOrNull()!!.message!!.contains("SHA-1"))
        assertFalse(EpicService.getEpicGameOf(game.id)!!.isInstalled)
    }

    @Test
    fun filesSharingAChunkWhoseChunksArriveTogetherAreEachBuiltOnce(): Unit = runBlocking {
        val dir = File(context.filesDir, "games/fern")
        val cache = File(dir, ".chunks")
        val guids = listOf(intArrayOf(1, 0, 0, 7), intArrayOf(2, 0, 0, 7))
        val ids = guids.map { ChunkPart(it, 0, 0, 0).guidStr }
        listOf("hello seed", " world").forEachIndexed { i, data ->
            EpicDownloadManager.shardedChunkFile(cache, ids[i]).apply { parentFile!!.mkdirs() }.writeText(data)
        }
        val files = listOf(
            FileManifest("Fern.exe", sha1("hello world".toByteArray()), listOf(ChunkPart(guids[0], 0, 5, 0), ChunkPart(guids[1], 0, 6, 5))),
            FileManifest("data/seed.txt", sha1("seed".toByteArray()), listOf(ChunkPart(guids[0], 6, 4, 0))),
        )
        val usage = ConcurrentHashMap(mapOf(ids[0] to 2, ids[1] to 1))
        val assembled = ConcurrentHashMap.newKeySet<String>()

        for (guid in guids.reversed()) {
            assembleReady(
                DownloadInfo(1, 1, CopyOnWriteArrayList()), files, cache, ids.toSet(), MutableSharedFlow(), usage,
                service.epicDownloadManager, dir, ChunkInfo(guid, 0, ByteArray(20), 0, 0, 0), assembled,
            ).getOrThrow()
        }

        assertEquals("hello world", File(dir, "Fern.exe").readText())
        assertEquals("seed", File(dir, "data/seed.txt").readText())
        assertEquals(mapOf(ids[0] to 0, ids[1] to 0), usage)
    }

    private class Part(val chunk: Int, val offset: Int, val size: Int)

    /**
     * Serves the Live build of "Fern": chunk 0 holds "hello seed", chunk 1 " world"; "Fern.exe"
     * is "hello" + " world", "data/seed.txt" is "seed". With [tampered] chunk 1 serves other bytes.
     */
    private suspend fun serveBuild(tampered: Boolean): EpicGame {
        app.epicGameDao.insert(EpicGame(appName = "Fern", namespace = "ns1", catalogId = "cat1", title = "Fern"))
        val game = app.epicGameDao.getAllAsList().single()
        val chunks = listOf("hello seed", " world").map { it.toByteArray() }
        val guids = chunks.indices.map { intArrayOf(it + 1, 0, 0, 7) }
        val chunkFiles = chunks.mapIndexed { i, data -> chunkFile(guids[i], if (tampered && i == 1) " WORLD".toByteArray() else data) }
        for (i in chunks.indices) {
            val name = "%016X_%s".format(i + 1L, guids[i].joinToString("") { "%08X".format(it) })
            serve("/cdn/Builds/Fern/ChunksV4/%02d/$name.chunk".format(0), chunkFiles[i])
        }
        val files = listOf(
            "Fern.exe" to listOf(Part(0, 0, 5), Part(1, 0, 6)),
            "data/seed.txt" to listOf(Part(0, 6, 4)),
        )
        serve("/cdn/Builds/Fern/manifest.bin", manifest(guids, chunks, chunkFiles.map { it.size.toLong() }, files))
        stub.answer(
            "GET", "/launcher/api/public/assets/v2/platform/Windows/namespace/ns1/catalogItem/cat1/app/Fern/label/Live",
            """{"elements":[{"appName":"Fern","manifests":[{"uri":"${stub.url}/cdn/Builds/Fern/manifest.bin","queryParams":[]}]}]}""",
        )
        return game
    }

    private fun manifest(guids: List<IntArray>, chunks: List<ByteArray>, sizes: List<Long>, files: List<Pair<String, List<Part>>>): ByteArray {
        val body = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        section(body) {
            put(0); putInt(0); put(0); putInt(0)
            listOf("Fern", "1.0.0", "Fern.exe", "").forEach { writeFString(this, it) }
            putInt(1)
            listOf("vcredist", "VC Redist", "Redist/vc_redist.exe", "").forEach { writeFString(this, it) }
        }
        section(body) {
            put(0); putInt(chunks.size)
            guids.forEach { g -> g.forEach { putInt(it) } }
            chunks.indices.forEach { putLong(it + 1L) }
            chunks.forEach { put(sha1(it)) }
            chunks.forEach { _ -> put(0) }
            chunks.forEach { putInt(it.size) }
            sizes.forEach { putLong(it) }
        }
        section(body) {
            put(0); putInt(files.size)
            files.forEach { writeFString(this, it.first) }
            files.forEach { writeFString(this, "") }
            files.forEach { (_, parts) -> put(sha1(parts.joinToString("") { String(chunks[it.chunk], it.offset, it.size) }.toByteArray())) }
            files.forEach { _ -> put(0) }
            files.forEach { _ -> putInt(0) }
            files.forEach { (_, parts) ->
                putInt(parts.size)
                parts.forEach { part -> putInt(28); guids[part.chunk].forEach { putInt(it) }; putInt(part.offset); putInt(part.size) }
            }
        }
        CustomFields().write(body)
        val plain = body.array().copyOf(body.position())
        val compressed = deflate(plain)
        val header = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x44BEC00C).putInt(41).putInt(plain.size).putInt(compressed.size).put(sha1(plain)).put(1).putInt(18)
        return header.array() + compressed
    }

    private fun section(buffer: ByteBuffer, write: ByteBuffer.() -> Unit) {
        val start = buffer.position()
        buffer.putInt(0)
        buffer.write()
        buffer.putInt(start, buffer.position() - start)
    }

    private fun chunkFile(guid: IntArray, data: ByteArray): ByteArray {
        val stored = deflate(data)
        val header = ByteBuffer.allocate(66).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0xB1FE3AA2.toInt()).putInt(3).putInt(66).putInt(stored.size)
        guid.forEach { header.putInt(it) }
        header.putLong(0).put(1).put(sha1(data)).put(1).putInt(data.size)
        return header.array() + stored
    }

    private fun serve(path: String, bytes: ByteArray) = File(stub.folder, StubServer.fileName("GET", path)).writeBytes(bytes)

    private fun deflate(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(bytes) } }.toByteArray()

    private fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
}
