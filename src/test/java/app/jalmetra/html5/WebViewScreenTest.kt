package app.jalmetra.html5

import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider

import app.jalmetra.MainActivity
import app.jalmetra.PrefManager
import app.jalmetra.pageRequest
import app.jalmetra.webViews
import app.jalmetra.ui.model.MainViewModel

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchingAWebViewRuntimeGameOpensTheWebViewScreenOnItsEntryPage() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        val game = tmp.newFolder("game")
        File(game, "index.html").writeText("<html><head><title>t</title></head><body>Hello from the game</body></html>")
        PrefManager.customGames = """[{"id":1,"name":"Web Game","path":"${game.path}"}]"""

        rule.runOnIdle { ViewModelProvider(rule.activity)[MainViewModel::class.java].launchApp(rule.activity, "CUSTOM_GAME_1") }
        rule.waitUntil(10_000) { webViews(rule.activity.window.decorView).any { shadowOf(it).lastLoadedUrl != null } }

        val view = webViews(rule.activity.window.decorView).first { shadowOf(it).lastLoadedUrl != null }
        val url = shadowOf(view).lastLoadedUrl
        assertEquals("https://custom-game-1.localhost/index.html", url)
        val page = shadowOf(view).webViewClient.shouldInterceptRequest(view, pageRequest(url))!!
        val html = page.data.reader().readText()
        assertEquals("text/html", page.mimeType)
        assertTrue(html, "Hello from the game" in html && "<script src=\"/_shims/" in html)
    }
}
