package app.jalmetra.ui.screen.library

import android.content.Context

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider

import app.jalmetra.MainActivity
import app.jalmetra.PluviaApp
import app.jalmetra.PluviaApp_HiltComponents
import app.jalmetra.PrefManager
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.StubServerHost
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GOGGame
import app.jalmetra.data.SteamApp
import app.jalmetra.data.SteamLicense
import app.jalmetra.data.LibraryPlayHistory
import app.jalmetra.data.StoreGame
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.di.DatabaseModule
import app.jalmetra.enums.AppType
import app.jalmetra.ui.model.GogRecommendationsViewModel
import app.jalmetra.ui.model.LibraryViewModel
import app.jalmetra.utils.CustomGameScanner

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The home screen from the app's start, on a database with GOG and EA games and a game of the
 * user's own folder, the GOG recommendations answered by the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryScreenTest {
    private val server = StubServerHost()

    private val library = object : ExternalResource() {
        override fun before() {
            System.setProperty(GogRecommendationsRepository.GOG_URL_PROPERTY, server.url)
            System.setProperty(JalmeTraApi.BASE_URL_PROPERTY, server.url)
            GogRecommendationsRepository.cache = null
            // A kept Steam session: the app starts on the home screen, not on the sign-in screen.
            PrefManager.steamRefreshToken = "kept"
            val context = ApplicationProvider.getApplicationContext<Context>()
            val db = DatabaseModule().provideDatabase(context)
            runBlocking {
                db.gogGameDao().insert(GOGGame(id = "1207658924", title = "Heroes Quest"))
                db.gogGameDao().insert(GOGGame(id = "1207660000", title = "Moon Valley"))
                db.storeGameDao().insertAll(listOf(StoreGame(source = "EA", productId = "ea1", title = "Blue Racer")))
                db.libraryPlayHistoryDao().upsert(LibraryPlayHistory("GOG_1207658924", 1_000L))
                db.libraryPlayHistoryDao().upsert(LibraryPlayHistory("EA_1", 2_000L))
            }
            db.close()
            val folder = File(context.filesDir, "cave").apply { mkdirs() }
            File(folder, "game.exe").writeText("MZ")
            CustomGameScanner.add(folder, "Cave Story")
        }

        override fun after() {
            System.clearProperty(GogRecommendationsRepository.GOG_URL_PROPERTY)
            System.clearProperty(JalmeTraApi.BASE_URL_PROPERTY)
            server.stop()
        }
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(library).around(compose)

    private fun names(): List<String> =
        ViewModelProvider(compose.activity)[LibraryViewModel::class.java].state.value.appInfoList.map { it.name }

    /** The app's own database, the one its view models read. */
    private fun database() = ((compose.activity.application as PluviaApp).generatedComponent() as PluviaApp_HiltComponents.SingletonC).database()

    // Robolectric's main looper runs only while the rule idles, so each check idles first.
    private fun until(condition: () -> Boolean) = compose.waitFor(10_000) { condition() }

    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsTheGamesOfEveryStoreAndTheUsersOwn() {
        for (name in listOf("Heroes Quest", "Moon Valley", "Blue Racer", "Cave Story")) waitForText(name)
    }

    @Test
    fun steamGamesStoredAfterTheStartAreListed() {
        waitForText("Blue Racer")
        val db = database()
        runBlocking {
            db.steamLicenseDao().insertAll(listOf(SteamLicense(100, 0, 0, 0, 0, 0, 0, 0, "", 0, 0, 0, emptyList(), 0, listOf(10), emptyList())))
            db.steamAppDao().insertAll(listOf(SteamApp(id = 10, packageId = 100, name = "Ten Game", type = AppType.GAME)))
        }
        waitForText("Ten Game")
    }

    @Test
    fun searchNarrowsTheListAndAnEmptyResultShowsTheEmptyState() {
        waitForText("Blue Racer")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search games").performTextInput("moon")
        until { names() == listOf("Moon Valley") }
        compose.onAllNodesWithText("Blue Racer").assertCountEquals(0)
        compose.onNodeWithText("moon").performTextReplacement("no such game")
        waitForText("No games found")
    }

    @Test
    fun anOpenedSearchHasTheFocusInItsField() {
        waitForText("Blue Racer")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.onNodeWithText("Search games").assertIsFocused()
    }

    @Test
    fun theOptionsSheetOpensTheDownloadsAndTheSettings() {
        waitForText("Blue Racer")
        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Downloads").performClick()
        waitForText("No downloads")
        compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Filters").performClick()
        compose.onNodeWithText("Settings").performClick()
        waitForText("Container storage")
    }

    @Test
    fun recentlyPlayedPutsInstalledGamesFirstThenTheLastPlayed() {
        waitForText("Blue Racer")
        assertEquals(listOf("Cave Story", "Blue Racer", "Heroes Quest", "Moon Valley"), names())
    }

    /** The stand-in server answers one GOG recommendation, Star Farm, for the library's GOG game; [similar] is its path. */
    private fun recommendStarFarm(similar: String) {
        server.answer("GET", "/gog/map", """{"steam":{},"titles":{}}""")
        server.answer(
            "GET", similar,
            """{"products":[{"product_id":77,"rating":4.0,"details":{"title":"Star Farm","store_url":"https://store.example/star"},"pricing":{"price":"$5"}}]}""",
        )
        server.answer("GET", "/products", """[{"id":77,"is_adult":false}]""")
        server.answer("GET", "/products/77", """{"id":77,"title":"Star Farm","images":{"background":""}}""")
    }

    private fun recommendations() = ViewModelProvider(compose.activity)[GogRecommendationsViewModel::class.java]

    @Test
    fun recommendationsComeFromTheServerAndAFailedAnswerKeepsTheLibraryAsItWas() {
        val similar = "/v1/recommendations/similar/1207658924"
        recommendStarFarm(similar)
        compose.runOnIdle { recommendations().load(forceRefresh = true) }
        until { names().firstOrNull() == "Star Farm" }
        val before = names()
        server.answer("GET", similar, "HTTP 500\n\n")
        File(server.folder, "requests.log").delete()
        compose.runOnIdle { recommendations().load(forceRefresh = true) }
        // The round ends with the second seed's last strategy.
        until { server.log().split("GET /v1/recommendations/bought_together/").size == 3 }
        assertEquals(before, names())
    }

    @Test
    fun aRecommendationTellsWhereItComesFromAndOpenStoreOpensItsPage() {
        recommendStarFarm("/v1/recommendations/similar/1207658924")
        compose.runOnIdle { recommendations().load(forceRefresh = true) }
        waitForText("Star Farm")
        compose.onAllNodesWithText("Star Farm")[0].performClick()
        compose.onNodeWithText("Open store page").performClick()
        assertEquals("https://store.example/star", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun anInstallOrUninstallInTheTablesReachesTheListWithoutARefresh() {
        waitForText("Blue Racer")
        val db = database()
        val installed = { ViewModelProvider(compose.activity)[LibraryViewModel::class.java].state.value.appInfoList.firstOrNull { it.name == "Red Moon" }?.isInstalled }
        runBlocking { db.epicGameDao().insert(EpicGame(id = 5, appName = "moon", title = "Red Moon")) }
        until { installed() == false }
        runBlocking { db.epicGameDao().insert(EpicGame(id = 5, appName = "moon", title = "Red Moon", isInstalled = true)) }
        until { installed() == true }
        runBlocking { db.epicGameDao().insert(EpicGame(id = 5, appName = "moon", title = "Red Moon")) }
        until { installed() == false }
    }

    @Test
    fun uninstallTakesTheGamesDlcsWithIt() {
        waitForText("Blue Racer")
        val db = database()
        val library = ViewModelProvider(compose.activity)[LibraryViewModel::class.java]
        runBlocking {
            db.gogGameDao().updateInstallState("1207658924", true, "", 0)
            db.gogGameDao().setInstalledDlcIds("1207658924", listOf("1207658925"))
            db.epicGameDao().insert(EpicGame(id = 5, appName = "moon", title = "Red Moon", isInstalled = true))
            db.epicGameDao().insert(EpicGame(id = 6, appName = "moon-dlc", isDLC = true, baseGameAppName = "moon", isInstalled = true))
            library.uninstall(library.gamePage("GOG_1207658924")!!)
            library.uninstall(library.gamePage("EPIC_5")!!)
            assertEquals(emptyList<String>(), db.gogGameDao().getById("1207658924")!!.installedDlcIds)
            assertEquals(listOf(false, false), db.epicGameDao().getAllAsList().map { it.isInstalled })
        }
    }
}
