package app.jalmetra.api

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
class DebugReportApiTest {
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        stub = StubServerHost()
        System.setProperty(SupportApi.RELAY_URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(SupportApi.RELAY_URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun reportGoesToTheRelayAndARefusalCarriesItsReason(): Unit = runBlocking {
        val dir = File(stub.folder.parentFile, "${stub.folder.name}-report").apply { mkdirs() }
        val log = File(dir, "log.txt").apply { writeText("wine: crash at 0x1234") }
        val missing = File(dir, "perf.json")
        stub.answer("POST", "/api/app/debug-reports", """{"thread_url":"https://discord.example/t/5"}""")

        val sent = DebugReportApi.submit(JSONObject().put("appId", 440), log, "relay-token", missing, missing)

        assertEquals(DebugReportApi.SubmitResult.Success("https://discord.example/t/5"), sent)
        val request = stub.log()
        assertTrue("Authorization: Bearer relay-token" in request)
        assertTrue("{\"appId\":440}" in request && "wine: crash at 0x1234" in request)
        assertFalse("name=\"perf\"" in request)

        stub.answer("POST", "/api/app/debug-reports", "HTTP 403\n\n{\"error\":\"not_linked\"}")
        assertEquals(
            DebugReportApi.SubmitResult.Forbidden("not_linked"),
            DebugReportApi.submit(JSONObject(), log, "", missing, missing),
        )
        dir.deleteRecursively()
    }
}
