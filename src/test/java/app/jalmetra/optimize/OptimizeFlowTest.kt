package app.jalmetra.optimize

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.StubServerHost
import app.jalmetra.billing.Membership
import app.jalmetra.ui.component.dialog.OptimizeCardHost
import app.jalmetra.ui.screen.support.WineRegistryText
import app.jalmetra.ui.screen.xserver.GameSession
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A game's launches and exits with Optimize on, against the stand-in server's next-rung answers. */
@RunWith(RobolectricTestRunner::class)
class OptimizeFlowTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val appId = "STEAM_7"
    private lateinit var stub: StubServerHost
    private lateinit var container: Container
    private lateinit var hive: File

    private val rung = """{"status":"rung","rung":{"rung_id":"cfg.low.s1","version":"1","levers":[""" +
        """{"lever_type":"registry","payload":{"hive":"HKCU","key":"Software\\Game","values":[{"name":"Quality","type":"dword","data":"1"}]}}]}}"""

    @Before
    fun setUp() {
        PrefManager.init(context)
        stub = StubServerHost()
        System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, stub.url)
        OptimizeController.cardRequest.value = null
        container = ContainerManager(context).createContainer(appId)
        hive = OptimizeFiles.userHive(container)
        hive.appendText("\n[Software\\\\Game] 1700000000\n\"Quality\"=dword:00000003\n")
        // A played run of 40 fps: the baseline, and the run that lets a profile be picked.
        File(container.rootDir, ".jalmetra/runs").apply { mkdirs() }.resolve("1000.json")
            .writeText("""{"session_length":600,"avg_fps":40,"main_window_class":"Game","exit_reason":"user_exit"}""")
        runBlocking { OptimizeController.setProfile(context, appId, OptimizeProfile.BALANCED) }
    }

    @After
    fun tearDown() {
        // The flush of the events that the steps queued (after its delay) ends against this stub,
        // not in a later test.
        Thread.sleep(3_500)
        System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
        stub.stop()
    }

    private fun quality() = WineRegistryText.read(OptimizeFiles.readHive(hive), "Software\\Game", listOf("Quality"))["Quality"]

    private fun ladder() = OptimizeStore(container.rootDir).read().ladder(OptimizeProfile.BALANCED)

    private fun launch() = runBlocking { OptimizeController.beforeLaunch(context, appId, container) { _, _ -> } }

    /** The game ran [seconds] at [fps] with the launch's rung and ended for [reason]. */
    private fun exit(seconds: Int, fps: Int, reason: String, rungId: String? = "cfg.low.s1") = runBlocking {
        OptimizeController.trialStarted(container)
        val props = mapOf(
            "optimize_state" to mapOf("template_id" to rungId),
            "session_length" to seconds,
            "avg_fps" to fps,
            "main_window_class" to "Game",
            "exit_reason" to reason,
        )
        OptimizeController.afterExit(context, appId, container, props)
    }

    private fun launchAndKeep() {
        stub.answer("POST", "/api/optimize/next-rung", rung)
        launch()
        exit(900, 50, "user_exit")
    }

    @Test
    fun theServersRungIsAppliedBeforeTheGameAndKeptWhenTheRunHelped() {
        stub.answer("POST", "/api/optimize/next-rung", rung)
        System.setProperty(ShaderCacheApi.BASE_URL_PROPERTY, stub.url)
        container.executablePath = "Game.exe"
        container.saveData()
        // The game's own launch: the rung is in the container's files before its program runs.
        val session = GameSession(context, appId, false)
        runBlocking { assertNull(session.launch()) }
        assertEquals("dword:00000001", quality())
        assertEquals("cfg.low.s1", ladder().pending?.rung?.rungId)
        // The run is recorded under the rung, and judged once Optimize's after-exit step is done.
        val judged = OptimizeController.revision.value
        session.stop(true)
        // The run is recorded on the main thread.
        val runs = File(container.rootDir, ".jalmetra/runs")
        val until = System.currentTimeMillis() + 10_000
        while ((runs.list()!!.size < 2 || OptimizeController.revision.value == judged) && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val recorded = runs.listFiles()!!.maxBy { it.name }
        assertEquals("cfg.low.s1", JSONObject(recorded.readText()).getJSONObject("optimize_state").getString("template_id"))
        System.clearProperty(ShaderCacheApi.BASE_URL_PROPERTY)

        exit(900, 50, "user_exit")
        assertNull(ladder().pending)
        assertEquals(listOf("cfg.low.s1"), ladder().kept.map { it.rungId })
        assertEquals("dword:00000001", quality())
        assertEquals("helped", OptimizeController.cardRequest.value?.card?.kind)
    }

    @Test
    fun aTrialThatCrashedIsTakenOffAtTheNextLaunch() {
        stub.answer("POST", "/api/optimize/next-rung", rung)
        launch()
        exit(90, 20, "guest_terminated")
        assertEquals("crash", ladder().pending?.revert)
        assertEquals("dword:00000001", quality())

        stub.answer("POST", "/api/optimize/next-rung", """{"status":"no_rule"}""")
        launch()
        assertNull(ladder().pending)
        assertEquals("dword:00000003", quality())
        assertEquals("crash", ladder().tried.single().result)
    }

    @Test
    fun theResultCardsUndoPutsTheOriginalValuesBack() {
        launchAndKeep()
        rule.setContent { PluviaTheme { OptimizeCardHost(suppressLibrary = false, suppressGamePage = false) } }
        rule.onNodeWithText("Undo").performClick()
        rule.waitUntil(10_000) { ladder().kept.isEmpty() }
        assertEquals("dword:00000003", quality())
    }

    @Test
    fun anUnpaidAccountGetsTheUpsellAndNoRung() {
        assertFalse(Membership.isMember())
        stub.answer(
            "POST", "/api/optimize/next-rung",
            """{"status":"entitlement_required","entitlement":{"state":"trial","trial_games_used":3,"trial_games_limit":3}}""",
        )
        launch()
        assertNull(ladder().pending)
        assertEquals("dword:00000003", quality())

        exit(900, 40, "user_exit", rungId = null)
        rule.setContent { PluviaTheme { OptimizeCardHost(suppressLibrary = false, suppressGamePage = false) } }
        rule.onNodeWithText("used all 3 free", substring = true).assertExists()
        rule.onNodeWithText("See membership").performClick()
        assertTrue(Membership.plansRequested.value)
    }

    @Test
    fun aPlayerWhoLeftWhileTheLaunchWasPreparingGetsNoGameStarted() {
        stub.answer("POST", "/api/optimize/next-rung", """{"status":"no_rule"}""")
        container.executablePath = "Game.exe"
        container.saveData()
        val session = GameSession(context, appId, false)

        session.stop(true)

        assertEquals(context.getString(R.string.launch_not_launched), runBlocking { session.launch() })
    }
}
