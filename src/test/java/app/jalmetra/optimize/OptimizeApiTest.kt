package app.jalmetra.optimize

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptimizeApiTest {
    private lateinit var stub: StubServerHost

    @Before
    fun setUp() {
        PrefManager.init(ApplicationProvider.getApplicationContext())
        runBlocking { PrefManager.saveJalmeTraTokens("access-1", "refresh-1") }
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        runBlocking { PrefManager.clearJalmeTraTokens() }
        stub.stop()
    }

    private fun ask(budgetMs: Long) = runBlocking { OptimizeApi.nextRung(JSONObject().put("game", "g1"), budgetMs).await() }

    private fun posts(path: String) = stub.log().split("POST $path").drop(1)

    private fun asked() = posts("/api/optimize/next-rung").size

    @Test
    fun nextRungAnswerIsParsedFromOneSignedRequest() {
        stub.answer("POST", "/api/optimize/next-rung", """{"status":"ok","rung":{"rung_id":"cfg.a.s1"}}""")

        val answer = ask(10_000) as NextRungResult.Answered

        assertEquals("cfg.a.s1", answer.response.rung?.rungId)
        assertEquals(1, asked())
        assertTrue("Bearer access-1" in stub.log() && "{\"game\":\"g1\"}" in stub.log())
    }

    @Test
    fun failuresAreRetriedOnceWithinTheBudgetAndSignedOutIsNot() {
        stub.answer("POST", "/api/optimize/next-rung", "HTTP 500\n\n")
        assertEquals(NextRungResult.Failed, ask(10_000))
        assertEquals(2, asked())

        // Less than 2 s of budget left after the first attempt: no retry.
        assertEquals(NextRungResult.Failed, ask(1_000))
        assertEquals(3, asked())

        // A body that is no JSON object counts as a failed attempt too.
        stub.answer("POST", "/api/optimize/next-rung", "[]")
        assertEquals(NextRungResult.Failed, ask(10_000))
        assertEquals(5, asked())

        stub.answer("POST", "/api/optimize/next-rung", "HTTP 401\n\n")
        assertEquals(NextRungResult.SignedOut, ask(10_000))
        assertEquals(6, asked())
    }

    private fun record(rungId: String) = OptimizeEvents.record(
        OptimizeEvents.event("rung_applied", JSONObject(), OptimizeProfile.BALANCED, null, null, rungId, null, 0L, false, null),
    ) { JSONObject().put("model", "test-phone") }

    /** The bodies posted to the events endpoint, once [count] of them arrived. */
    private fun events(count: Int): List<String> {
        val end = System.currentTimeMillis() + 15_000
        while (posts("/api/optimize/events").size < count && System.currentTimeMillis() < end) Thread.sleep(100)
        return posts("/api/optimize/events").also { assertEquals(count, it.size) }
    }

    @Test
    fun eventsGoOutInOneBatchAndStayQueuedWhenThePostFails() {
        stub.answer("POST", "/api/optimize/events", "HTTP 500\n\n")
        record("r1")
        record("r2")
        val failed = events(1).single()
        assertTrue(listOf("\"rung_id\":\"r1\"", "\"rung_id\":\"r2\"", "\"schema\":1", "test-phone").all { it in failed })
        // Let the failed flush end, so the next event starts a new one.
        Thread.sleep(500)

        stub.answer("POST", "/api/optimize/events", """{"ok":true}""")
        record("r3")
        val sent = events(2)[1]
        assertTrue(listOf("r1", "r2", "r3").all { "\"rung_id\":\"$it\"" in sent })
        // What was sent leaves the queue: no further post follows.
        Thread.sleep(500)
        events(2)
    }
}
