package app.jalmetra.ui.component.dialog

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.PluviaApp
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GOGGame
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGAuthManager
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.service.gog.GOGService
import app.jalmetra.stubserver.StubServer
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.theme.PluviaTheme

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** The GOG and Epic install dialogs over their services, the GOG one against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StoreGameManagerDialogsTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: PluviaApp = ApplicationProvider.getApplicationContext()
    private lateinit var stub: StubServerHost
    private val services = ArrayList<android.app.Service>()

    @Before
    fun setUp() {
        // A device with room for the installs.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        stub = StubServerHost()
        System.setProperty(GOGConstants.URL_PROPERTY, stub.url)
    }

    @After
    fun tearDown() {
        services.forEach { it.onDestroy() }
        System.clearProperty(GOGConstants.URL_PROPERTY)
        stub.stop()
    }

    @Test
    fun gogDialogOffersTheDlcsByKindAndInstallsTheChosenOnes() {
        stub.answer("GET", "/token", """{"access_token":"at","refresh_token":"rt","user_id":"42","expires_in":3600}""")
        runBlocking {
            GOGAuthManager.authenticateWithCode(app, "code").getOrThrow()
            app.gogGameDao.insert(GOGGame(id = "100", title = "Gamma Quest"))
        }
        services += Robolectric.buildService(GOGService::class.java).create().get()
        stub.answer(
            "GET", "/products/100",
            """{"id":100,"title":"Gamma Quest","expanded_dlcs":[{"id":101,"title":"Extra Maps"},{"id":102,"title":"Artbook"}]}""",
        )
        stub.answer("GET", "/products/102", """{"id":102,"downloads":{"installers":[],"bonus_content":[]}}""")
        stub.answer("GET", "/products/100/os/windows/builds", """{"items":[{"generation":2,"link":"${stub.url}/manifests/b1"}]}""")
        File(stub.folder, StubServer.fileName("GET", "/manifests/b1")).writeText(
            """{"baseProductId":"100","depots":[{"productId":"100","languages":["*"],"manifest":"m0","size":2048,"compressedSize":1024},
               {"productId":"101","languages":["en-US"],"manifest":"m1","size":4096,"compressedSize":2048}]}""",
        )
        var installed: Set<String>? = null
        rule.setContent {
            PluviaTheme {
                GOGGameManagerDialog(
                    visible = true,
                    baseInstalled = false,
                    onGetDisplayInfo = { GameDisplayInfo(100, "Gamma Quest") },
                    onGetLanguage = { "english" },
                    onInstall = { installed = it },
                    onDismissRequest = {},
                )
            }
        }

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Artbook")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Extra Maps").assertIsDisplayed()
        rule.onNodeWithText("Can't be installed").assertIsDisplayed()
        rule.onNodeWithText("Install").performClick()
        assertEquals(setOf("101"), installed)
    }

    @Test
    fun epicDialogLocksADlcWithNothingToDownload() {
        runBlocking {
            app.epicGameDao.insert(EpicGame(appName = "Fern", title = "Fern"))
            app.epicGameDao.insert(EpicGame(appName = "FernSeeds", title = "Fern: Seeds", isDLC = true, baseGameAppName = "Fern"))
        }
        services += Robolectric.buildService(EpicService::class.java).create().get()
        val base = runBlocking { app.epicGameDao.getAllAsList() }.first { !it.isDLC }
        var installed: List<Int>? = null
        rule.setContent {
            PluviaTheme {
                EpicGameManagerDialog(
                    visible = true,
                    onGetDisplayInfo = { GameDisplayInfo(base.id, base.title) },
                    onInstall = { installed = it },
                    onDismissRequest = {},
                )
            }
        }

        // No build answers, so the DLC has no size: it can't be picked, and only the game installs.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Nothing to download")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Fern: Seeds").assertIsDisplayed()
        rule.onNodeWithText("Install").performClick()
        assertEquals(listOf(base.id), installed)
    }
}
