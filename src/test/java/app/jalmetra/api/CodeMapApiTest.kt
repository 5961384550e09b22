package app.jalmetra.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CodeMapApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        PrefManager.init(context)
        runBlocking { PrefManager.saveJalmeTraTokens("access-9", "refresh-9") }
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun uploadSendsMetaAndMapAndReadsTheAnswer() {
        val map = File(stub.folder.parentFile, "${stub.folder.name}-map.gz").apply { writeText("gz-bytes-of-the-map") }
        stub.answer(
            "POST", "/api/code-maps",
            """{"id":17,"key":"maps/abc","indirectBranches":4,"extensions":[1,3,40],""" +
                """"captureOptions":{"mode":"full","n":2,"x":{}},"resetCapture":true}""",
        )

        val result = CodeMapApi.upload(JSONObject().put("game", "g-1"), map)

        val expected = CodeMapApi.CodeMapResponse(17, "maps/abc", 4, 5, mapOf("mode" to "full", "n" to "2"), true)
        assertEquals(ApiResult.Success(expected), result)
        val log = stub.log()
        assertTrue("Authorization: Bearer access-9" in log)
        assertTrue("{\"game\":\"g-1\"}" in log && "filename=\"map.bin.gz\"" in log && "gz-bytes-of-the-map" in log)
        // No integrity token can be had here, so the upload goes without its header.
        assertFalse("X-integrity-token" in log)

        stub.answer("POST", "/api/code-maps", "HTTP 400\n\n{\"error\":{\"message\":\"bad delta\"}}")
        assertEquals(ApiResult.HttpError(400, "bad delta"), CodeMapApi.upload(JSONObject(), map))
        map.delete()
    }
}
