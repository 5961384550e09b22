package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.api.StubServerHost
import app.jalmetra.service.NexusModImportService
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Nexus Mods through the stand-in server: a mod page's file downloaded and imported, and the account sign-in. */
@RunWith(RobolectricTestRunner::class)
class NexusImportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServerHost

    @Before
    fun start() {
        server = StubServerHost()
        listOf(NexusLinks.API_URL_PROPERTY, NexusLinks.USERS_URL_PROPERTY).forEach { System.setProperty(it, server.url) }
    }

    @After
    fun stop() {
        listOf(NexusLinks.API_URL_PROPERTY, NexusLinks.USERS_URL_PROPERTY).forEach { System.clearProperty(it) }
        server.stop()
    }

    @Test
    fun modUrlResolvesThroughTheApiToADownloadThatImports() = runBlocking {
        server.answer("GET", "/v1/games/skyrimspecialedition/mods/266.json", """{"name": "SkyUI", "version": "5.2"}""")
        server.answer("GET", "/v1/games/skyrimspecialedition/mods/266/files.json", """{"files": [{"file_id": 1000, "name": "SkyUI", "file_name": "SkyUI_5_2.zip", "category_name": "MAIN"}]}""")
        server.answer("GET", "/v1/games/skyrimspecialedition/mods/266/files/1000/download_link.json", """[{"name": "CDN", "URI": "${server.url}/cdn/SkyUI_5_2.zip"}]""")
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("SkyUI_SE.esp")); it.write("plugin".toByteArray()) }
        }
        File(server.folder, "GET_cdn_SkyUI_5_2.zip").writeBytes(zip.toByteArray())

        val client = NexusApiClient(apiKey = "key")
        val reference = NexusLinks.parseMod("https://www.nexusmods.com/skyrimspecialedition/mods/266?tab=files")!!
        val info = client.getModInfo(reference.gameDomain, reference.modId)
        val file = client.getModFiles(reference.gameDomain, reference.modId).single()
        val install = NexusModImportService.importFile(context, client, "STEAM_489830", reference, info, file, true) {}

        assertEquals("READY", NexusModManager.dao(context).getInstall(install.installId)?.status)
        assertEquals("plugin", File(install.extractedPath, "SkyUI_SE.esp").readText())
        assertTrue(server.log().contains("apikey: key", ignoreCase = true))
    }

    @Test
    fun connectingExchangesTheCodeOnlyForTheSignInThatAskedForIt() = runBlocking {
        server.answer("POST", "/oauth/token", """{"access_token": "at", "refresh_token": "rt", "expires_in": 3600}""")
        server.answer("GET", "/oauth/userinfo", """{"sub": "7", "name": "Player", "membership_roles": ["member"]}""")
        val authorize = NexusAuthManager.startAuthorization(context)
        val state = authorize.getQueryParameter("state")!!

        // An answer that carries another sign-in's state is refused.
        assertFalse(NexusAuthManager.completeAuthorization(context, Uri.parse("${NexusAuthManager.REDIRECT_URI}?code=c&state=other")))
        NexusAuthManager.startAuthorization(context).getQueryParameter("state")!!.let { fresh ->
            assertTrue(NexusAuthManager.completeAuthorization(context, Uri.parse("${NexusAuthManager.REDIRECT_URI}?code=c&state=$fresh")))
        }
        assertEquals(NexusConnectionState.CONNECTED, NexusAuthManager.state.value.connectionState)
        assertEquals("Player", NexusAuthManager.state.value.account?.name)
        assertEquals("at", NexusAuthManager.getValidAccessToken(true, ""))
        assertTrue(server.log().contains("code_verifier=") && state.isNotEmpty())
        NexusAuthManager.disconnect(context)
    }

    @Test
    fun aRefreshAnswerWithoutANewRefreshTokenKeepsTheOldOne() = runBlocking {
        server.answer("POST", "/oauth/token", """{"access_token": "at", "refresh_token": "rt", "expires_in": 3600}""")
        server.answer("GET", "/oauth/userinfo", """{"sub": "7", "name": "Player", "membership_roles": ["member"]}""")
        val state = NexusAuthManager.startAuthorization(context).getQueryParameter("state")!!
        assertTrue(NexusAuthManager.completeAuthorization(context, Uri.parse("${NexusAuthManager.REDIRECT_URI}?code=c&state=$state")))
        // A server without rotation answers a refresh with a new access token only.
        server.answer("POST", "/oauth/token", """{"access_token": "at2", "expires_in": 3600}""")
        try {
            listOf(2L, 4L).forEach { hours ->
                NexusAuthManager.clock = NexusOAuthClock { System.currentTimeMillis() + hours * 3_600_000 }
                assertEquals("at2", NexusAuthManager.getValidAccessToken(true, ""))
            }
            assertEquals(2, Regex("refresh_token=rt\\b").findAll(server.log()).count())
        } finally {
            NexusAuthManager.clock = SystemNexusOAuthClock.INSTANCE
            NexusAuthManager.disconnect(context)
        }
    }
}
