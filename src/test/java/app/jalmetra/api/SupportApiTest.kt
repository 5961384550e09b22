package app.jalmetra.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.utils.Net
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val stub = StubServerHost(https = true)
    private val transferClient = SupportApi.transferClient

    @Before
    fun setUp() {
        SupportApi.transferClient = stub.trusting(transferClient)
    }

    @After
    fun tearDown() {
        SupportApi.transferClient = transferClient
        stub.stop()
    }

    private fun payload(size: Int) = ByteArray(size) { (it * 31 % 251).toByte() }

    @Test
    fun uploadToSignedUrlSendsTheFileBytes(): Unit = runBlocking {
        val bytes = payload(300_000)
        val file = File(stub.folder.parentFile, "${stub.folder.name}-upload.bin").apply { writeBytes(bytes) }
        stub.answer("PUT", "/bucket/report-1", "HTTP 200\n\n")
        var sent = 0L

        val result = SupportApi.uploadToSignedUrl("${stub.url}/bucket/report-1?sig=abc", "f00d", file, file.length()) { sent = it }

        assertEquals(ApiResult.Success(Unit), result)
        assertEquals(bytes.size.toLong(), sent)
        val log = stub.log()
        assertTrue("X-sha256: f00d" in log)
        assertTrue(String(bytes, Charsets.ISO_8859_1) in log)
        // A signed URL that is not https is refused before any request.
        val plain = stub.url.replace("https://", "http://")
        assertEquals(ApiResult.HttpError(400, "bad_url"), SupportApi.uploadToSignedUrl(plain, "f00d", file, file.length()) {})
        file.delete()
    }

    @Test
    fun signedDownloadIsHashedAndItsTailAppended(): Unit = runBlocking {
        val bytes = payload(40_000)
        val client = stub.trusting(Net.launchDownload)
        File(stub.folder, "GET_pool").writeBytes(bytes)
        val partial = File(stub.folder.parentFile, "${stub.folder.name}-pool.part")

        val full = SupportApi.downloadSigned("${stub.url}/pool", partial, 40_000, client)

        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(ApiResult.Success(sha), full)
        assertArrayEquals(bytes, partial.readBytes())
        // Over the size cap the download fails and leaves no partial file behind.
        assertTrue(SupportApi.downloadSigned("${stub.url}/pool", partial, 39_999, client) is ApiResult.NetworkError)
        assertTrue(!partial.exists())

        partial.writeBytes(bytes.copyOf(30_000))
        File(stub.folder, "GET_pool").writeBytes(
            "HTTP 206\nContent-Range: bytes 30000-39999/40000\n\n".toByteArray() + bytes.copyOfRange(30_000, 40_000),
        )
        assertEquals(ApiResult.Success(10_000L), SupportApi.downloadSignedTail("${stub.url}/pool", partial, 30_000, 10_000, client))
        assertArrayEquals(bytes, partial.readBytes())
        assertTrue("Range: bytes=30000-" in stub.log())
        partial.delete()
    }

    @Test
    fun fixRequestMapsTheRelayAnswers(): Unit = runBlocking {
        val api = StubServerHost()
        PrefManager.init(context)
        PrefManager.saveJalmeTraTokens("access-1", "refresh-1")
        System.setProperty(SupportApi.RELAY_URL_PROPERTY, api.url)
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, api.url)
        try {
            val path = "/api/app/conversations/c-9/fix-request"
            api.answer("POST", path, """{"prompted":true,"fixes":{"limit":3,"left":2,"resets_at":"2030-01-01T00:00:00Z"}}""")
            val resetsAt = Instant.parse("2030-01-01T00:00:00Z").toEpochMilli()
            assertEquals(
                SupportApi.FixRequestResult.Started(SupportApi.Fixes(3, 2, resetsAt), prompted = true),
                SupportApi.fixRequest("c-9"),
            )
            api.answer("POST", path, "HTTP 429\n\n{\"error\":\"fix_quota\",\"resets_at\":$resetsAt}")
            assertEquals(SupportApi.FixRequestResult.Quota(null, resetsAt), SupportApi.fixRequest("c-9"))
            api.answer("POST", path, "HTTP 402\n\n{\"reason\":\"no_subscription\"}")
            assertEquals(SupportApi.FixRequestResult.UpgradeRequired, SupportApi.fixRequest("c-9"))

            val log = api.log()
            assertTrue("Authorization: Bearer access-1" in log)
            assertTrue("X-gn-features: patches," in log)
        } finally {
            System.clearProperty(SupportApi.RELAY_URL_PROPERTY)
            System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
            api.stop()
        }
    }
}
