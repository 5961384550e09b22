package app.jalmetra.html5

import android.net.Uri

import app.jalmetra.html5.host.AssetInterceptor
import app.jalmetra.html5.host.AssetInterceptorSource
import app.jalmetra.html5.host.ElectronAsarSetup
import app.jalmetra.html5.host.WebViewOrigin
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.html5.shim.ElectronMainBridge

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A game's files as the WebView runtime reads them: the engine, the served pages, Electron's archive and cookies. */
@RunWith(RobolectricTestRunner::class)
class Html5GameFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun folder(vararg files: String): File = tmp.newFolder().also { dir ->
        files.forEach { File(dir, it).apply { parentFile?.mkdirs() }.writeText("x") }
    }

    @Test
    fun exportsAreRecognisedByTheirEngineAndAPlainFolderByNone() {
        fun engineOf(vararg files: String) = Html5OptInService.detect(folder("index.html", *files))?.engineProfile
        assertEquals("pack:godot", engineOf("game.pck", "game.wasm"))
        assertEquals("pack:gms", engineOf("html5game/game_main.js"))
        assertEquals("pack:c3", engineOf("scripts/c3runtime.js"))
        assertEquals("pack:c3", engineOf("c2runtime.js"))
        assertNull(engineOf("main.js"))
        assertNotNull(Html5OptInService.detect(folder("index.html")))
        assertNull(Html5OptInService.detect(folder("game.exe")))
    }

    @Test
    fun aGameFoldersFilesAreServedWithTheirTypeAndAParentPathIsRefused() {
        val root = tmp.newFolder("game")
        File(root, "index.html").writeText("<p>hello</p>")
        File(root, "game.js").writeText("run()")
        File(tmp.root, "secret.txt").writeText("secret")
        val origin = WebViewOrigin.originUrl("GOG_1")
        val source = AssetInterceptorSource(AssetInterceptor(root, origin))

        val page = source(Uri.parse("$origin/index.html"))!!
        assertEquals("text/html", page.mimeType)
        assertEquals("<p>hello</p>", page.data.reader().readText())
        assertEquals("text/javascript", source(Uri.parse("$origin/game.js"))!!.mimeType)
        assertEquals(404, source(Uri.parse("$origin/../secret.txt"))!!.statusCode)
        assertNull(source(Uri.parse("https://example.com/index.html")))
    }

    @Test
    fun anAsarArchivesEntryPageAndPackageJsonAreFound() {
        val install = tmp.newFolder("electron")
        val files = linkedMapOf(
            "package.json" to """{"name":"web-game","productName":"Web Game","version":"1.2.0","main":"src/main.js"}""",
            "src/main.js" to """const w = new BrowserWindow({}); w.loadFile("index.html");""",
            "src/index.html" to "<p>hi</p>",
        )
        writeAsar(File(install, "resources/app.asar"), files)

        val setup = ElectronAsarSetup.open(install.path, EngineProfile.of("pack:electron"))!!
        assertEquals("src/index.html", setup.resolvedEntry)
        assertEquals("Web Game", setup.productName)
        assertEquals("1.2.0", setup.version)
        assertEquals("<p>hi</p>", setup.archive.read("src/index.html")!!.toString(Charsets.UTF_8))
        setup.close()
        assertEquals("pack:electron", Html5OptInService.detect(install)?.engineProfile)
    }

    @Test
    fun anAsarsEntryPageIsNotTakenFromACommentedOutLoad() {
        val install = tmp.newFolder("electron")
        val files = linkedMapOf(
            "package.json" to """{"main":"main.js"}""",
            "main.js" to "// w.loadFile('old.html');\nw.loadFile('game.html');",
            "old.html" to "<p>old</p>",
            "game.html" to "<p>game</p>",
        )
        writeAsar(File(install, "resources/app.asar"), files)

        val setup = ElectronAsarSetup.open(install.path, EngineProfile.of("pack:electron"))!!
        assertEquals("game.html", setup.resolvedEntry)
        setup.close()
    }

    @Test
    fun theElectronCookieBridgeRefusesASignInHost() {
        val written = mutableListOf<String>()
        val jar = object : ElectronMainBridge.Jar {
            override fun get(url: String) = "sid=1"
            override fun set(url: String, cookie: String) {
                written += url
            }
            override fun flush() = Unit
        }
        val bridge = ElectronMainBridge({ true }, ElectronMainBridge.SignInGuardJar(jar))

        bridge.setCookie("https://store.steampowered.com/", """{"name":"a","value":"b"}""")
        assertEquals("[]", bridge.getCookies("https://store.steampowered.com/"))
        assertTrue(written.isEmpty())
        bridge.setCookie("https://game.example/", """{"name":"a","value":"b"}""")
        assertEquals(listOf("https://game.example/"), written)
    }

    /** An asar archive of [files]: its header (size 4, header size, JSON size and length, the JSON) and their bytes. */
    private fun writeAsar(file: File, files: Map<String, String>) {
        val tree = JSONObject()
        var offset = 0L
        for ((path, text) in files) {
            var dir = tree
            val parts = path.split('/')
            for (part in parts.dropLast(1)) {
                dir = dir.optJSONObject("files")?.optJSONObject(part) ?: JSONObject().also { dir.put("files", (dir.optJSONObject("files") ?: JSONObject()).put(part, it)) }
            }
            val size = text.toByteArray().size
            dir.put("files", (dir.optJSONObject("files") ?: JSONObject()).put(parts.last(), JSONObject().put("size", size).put("offset", offset.toString())))
            offset += size
        }
        val json = tree.toString().toByteArray()
        val padded = (json.size + 3) / 4 * 4
        val header = ByteBuffer.allocate(16 + padded).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4).putInt(8 + padded).putInt(4 + padded).putInt(json.size).put(json)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + files.values.joinToString("").toByteArray())
    }
}
