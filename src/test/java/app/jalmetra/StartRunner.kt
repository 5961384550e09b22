package app.jalmetra

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.content.pm.PackageInfo
import android.provider.DocumentsContract
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage

import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.SupportApi
import app.jalmetra.service.amazon.AmazonAuthManager
import app.jalmetra.service.ea.EaGraphQl
import app.jalmetra.service.ea.EaSteamLinkGate
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.mods.NexusLinks
import app.jalmetra.service.SteamService
import app.jalmetra.service.SteamStubHost
import app.jalmetra.utils.HltbService
import app.jalmetra.stubserver.StubServer
import app.jalmetra.theme.ThemeStoreClient

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Paths
import java.time.Duration

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the app the way a person would, under Robolectric, on a 6-inch 1080p handheld's screen held
 * landscape (960x540 dp at xhdpi): launches [MainActivity], then takes the steps of the script file
 * `start.script`, one a line (`tap <text>`, `type <text>`, `back`, `wait [ms]`, `pick <path>`,
 * `open <uri>`; `#` starts a comment). The app's other activities that it starts show over it
 * until they finish. After the start and after each step it prints the text of
 * every window (dialogs too; `[click]` marks what can be tapped, `[edit]` what takes text) and
 * saves a screenshot `NN.png` to `start.out` (default `target/start`). With `start.server=<folder>`
 * the stand-in server answers from that folder and the app's base URLs point at it; with
 * `start.sql=<file>` the file's SQL statements, one a line, fill the app's database first, and with
 * `start.files=<folder>` its contents are copied into the app's files folder before the app's
 * onCreate. With `start.steam=<folder>` the Steam stand-in answers from that folder, the app's Steam
 * connection points at it, and the Steam service that the app starts runs (Robolectric runs no
 * service itself).
 *
 * Run: `mvn -B -o test -Dtest=StartRunner -Dstart.script=FILE [-Dstart.out=DIR] [-Dstart.server=DIR] [-Dstart.steam=DIR] [-Dstart.sql=FILE] [-Dstart.files=DIR]`.
 * The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
// The app is made when first used, after the rules have set up what it reads at its start.
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartRunner {
    private var server: StubServer? = null

    /** The stand-in server's address, the only host whose pages the runner's WebView fetches. */
    private var standIn: String? = null

    private val stubServer = object : ExternalResource() {
        override fun before() {
            startSteam()
            val folder = System.getProperty("start.server") ?: return
            val started = StubServer.start(Paths.get(folder), 0, null)
            server = started
            val url = "http://127.0.0.1:${started.port()}"
            standIn = url
            for (property in listOf(
                JalmeTraApi.BASE_URL_PROPERTY, SupportApi.RELAY_URL_PROPERTY, "jalmetra.shadercache.url",
                GogRecommendationsRepository.GOG_URL_PROPERTY, HltbService.HLTB_URL_PROPERTY,
                GOGConstants.URL_PROPERTY, EpicConstants.URL_PROPERTY, AmazonAuthManager.URL_PROPERTY, EaGraphQl.URL_PROPERTY,
                ThemeStoreClient.STORE_URL_PROPERTY, EaSteamLinkGate.URL_PROPERTY,
                NexusLinks.API_URL_PROPERTY, NexusLinks.USERS_URL_PROPERTY, NexusLinks.WEB_URL_PROPERTY,
            )) {
                System.setProperty(property, url)
            }
            println("stand-in server: $url from $folder")
        }

        private fun startSteam() {
            val folder = System.getProperty("start.steam") ?: return
            steam = SteamStubHost(File(folder))
            println("Steam stand-in: ${System.getProperty(SteamService.CM_PROPERTY)} from $folder")
        }

        override fun after() {
            server?.stop()
            steam?.stop()
        }
    }

    // With `start.files=<folder>`, its contents land in the app's files folder (a device's kept
    // sign-ins) before the app's onCreate, which reads some of them only then (the sound packs).
    // The registry holds its callbacks weakly, so the runner keeps this one.
    private val seedFiles = ApplicationLifecycleCallback { app, stage ->
        val folder = System.getProperty("start.files")
        if (folder != null && stage == ApplicationStage.PRE_ON_CREATE) File(folder).copyRecursively(app.filesDir, overwrite = true)
    }

    // With `start.sql=<file>`, its statements (one a line) fill the app's database first.
    private val database = object : ExternalResource() {
        override fun before() {
            ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(seedFiles)
            val file = System.getProperty("start.sql") ?: return
            // The app's own database, which its readers watch through its invalidation tracker.
            val graph = ApplicationProvider.getApplicationContext<PluviaApp>().generatedComponent()
            val db = (graph as PluviaApp_HiltComponents.SingletonC).database()
            val sql = db.openHelper.writableDatabase
            File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("--") }.forEach(sql::execSQL)
            // Statements run outside Room's transactions reach the watchers only when the tracker is told.
            db.invalidationTracker.refreshVersionsAsync()
        }
    }

    private var steam: SteamStubHost? = null

    private val compose = createAndroidComposeRule<MainActivity>().apply { resumeOnMainThread() }

    // The server is up and the database filled before the activity starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubServer).around(database).around(compose)

    private val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }

    @Test
    fun run() {
        val script = System.getProperty("start.script")?.let { File(it).readLines() } ?: emptyList()
        // The host's storage: room for downloads (Robolectric reports no free space by default).
        ShadowStatFs.registerStats("/", 4_000_000, 4_000_000, 4_000_000)
        // The host's network: connected and validated, as a device's working connection is
        // (Robolectric's is not validated, and WorkManager's network constraint asks for that).
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = NetworkCapabilities(connectivity.getNetworkCapabilities(connectivity.activeNetwork))
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        var step = 0
        // The host's WebView, as a device has one.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "124.0.6367.82" })
        // The device's storage provider, whose document trees a folder picker hands.
        Robolectric.setupContentProvider(StartDocuments::class.java, StartDocuments.AUTHORITY)
        runStartedServices()
        runStartedActivities()
        show(step++, "start")
        for (raw in script) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "tap" -> tap(argument)
                    "type" -> type(argument)
                    "back" -> back()
                    "wait" -> pause(argument.toLongOrNull() ?: 1_000L)
                    "pick" -> pick(argument)
                    "open" -> open(argument)
                    else -> error("unknown step")
                }
                compose.waitForIdle()
                runStartedServices()
                runStartedActivities()
            } catch (e: Throwable) {
                println("step failed: $line: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            show(step++, line)
        }
    }

    private val services = HashMap<Class<*>, ServiceController<out Service>>()

    /** Runs the services the app started, as Android does: each is created once, then told of every start. */
    private fun runStartedServices() {
        val application = shadowOf(compose.activity.application)
        while (true) {
            val intent = application.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // Without its stand-in the Steam service would reach the real Steam network.
            if (type == SteamService::class.java && steam == null) continue
            compose.runOnUiThread {
                services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
            }
        }
        compose.waitForIdle()
    }

    /** An activity of the app's that the runner started, with the one that asked for its result (request code -1: none did). */
    private class Started(val controller: ActivityController<Activity>, val requester: Activity, val requestCode: Int)

    private val started = mutableListOf<Started>()

    private val pickers = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_CREATE_DOCUMENT)

    /** The document picker that the app opened last and no `pick` answered yet: who opened it, with its request. */
    private var picker: Pair<Activity, IntentForResult>? = null

    /** The address that the app opened in another app (the browser) last. */
    private var browsed: Uri? = null

    private fun topActivity(): Activity = started.lastOrNull()?.controller?.get() ?: compose.activity

    /**
     * The device's part for the activities the app starts: one of the app's own is created and shown
     * over the others until it finishes, when the activity that asked for its result gets it; a
     * system document picker waits for a `pick` step; an address for another app is printed.
     */
    private fun runStartedActivities() {
        while (true) {
            for (done in started.filter { it.controller.get().isFinishing }) {
                started.remove(done)
                val activity = shadowOf(done.controller.get())
                compose.runOnUiThread {
                    done.controller.pause().stop().destroy()
                    if (done.requestCode >= 0) shadowOf(done.requester).callOnActivityResult(done.requestCode, activity.resultCode, activity.resultIntent)
                }
            }
            val requester = topActivity()
            val next = shadowOf(requester).nextStartedActivityForResult ?: break
            if (next.intent.action in pickers) {
                picker = requester to next
            } else if (!start(next.intent, requester, next.requestCode)) {
                browsed = next.intent.data
                println("started in another app: ${next.intent.action} ${next.intent.data ?: next.intent}")
            }
        }
        compose.waitForIdle()
    }

    /**
     * Starts the app's activity that [intent] names or whose filters take it; one that runs already
     * gets the intent through onNewIntent. False when no activity of the app's takes it.
     */
    private fun start(intent: Intent, requester: Activity, requestCode: Int): Boolean {
        val component = intent.component ?: intent.resolveActivity(requester.packageManager)
        if (component?.packageName != requester.packageName) return false
        val running = (listOf<Activity>(compose.activity) + started.map { it.controller.get() }).lastOrNull { it.javaClass.name == component.className }
        compose.runOnUiThread {
            if (running != null) {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, intent)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<Activity>
                started += Started(Robolectric.buildActivity(type, intent.setComponent(component)).setup(), requester, requestCode)
            }
        }
        return true
    }

    /**
     * Answers the document picker that the app opened last with the file or folder at [path], as the
     * system picker does: a folder picker with its document tree of the device's storage ([StartDocuments]).
     */
    private fun pick(path: String) {
        val (activity, request) = picker ?: error("no document picker is open")
        picker = null
        val file = File(path).absoluteFile
        val uri = if (request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
            DocumentsContract.buildTreeDocumentUri(StartDocuments.AUTHORITY, StartDocuments.id(file))
        } else {
            Uri.fromFile(file)
        }
        // Robolectric's content resolver can't close a file:// document it opened for writing (a
        // document the app created), so it is handed the file's own stream.
        shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        compose.runOnUiThread { shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /**
     * Hands the app [uri] as the browser does with a link that the app's filters take. `{name}` in
     * it stands for that parameter of the address the app opened in the browser last, as a sign-in
     * page hands back the `state` it was given.
     */
    private fun open(uri: String) {
        val link = Regex("\\{(\\w+)}").replace(uri) { browsed?.getQueryParameter(it.groupValues[1]).orEmpty() }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        check(start(intent, topActivity(), -1)) { "no activity of the app's opens $link" }
    }

    /** Taps the last tappable node (the top window's) whose text or description contains [text]. */
    private fun tap(text: String) {
        val matcher = (hasText(text, substring = true) or hasContentDescription(text, substring = true)) and hasClickAction()
        var nodes = compose.onAllNodes(matcher)
        // An item of a lazy list that is not composed yet is scrolled to, list by list, as a person scrolls to find it.
        if (nodes.fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollAction())
            lists.fetchSemanticsNodes().indices.reversed().firstOrNull { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
            compose.waitForIdle()
            nodes = compose.onAllNodes(matcher)
        }
        val count = nodes.fetchSemanticsNodes().size
        check(count > 0) { "nothing to tap shows \"$text\"" }
        // An item of a scrolling list is brought into view first, and a sheet that lies half open
        // is opened whole, as a person scrolls or drags up to reach it.
        runCatching { nodes[count - 1].performScrollTo() }
        if (runCatching { nodes[count - 1].assertIsDisplayed() }.isFailure) {
            val sheets = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Expand))
            sheets.fetchSemanticsNodes().size.takeIf { it > 0 }?.let { sheets[it - 1].performSemanticsAction(SemanticsActions.Expand) }
            compose.waitForIdle()
        }
        nodes[count - 1].performClick()
    }

    /** Types [text] into the focused text field, else into the last one shown. */
    private fun type(text: String) {
        val focused = compose.onAllNodes(hasSetTextAction() and isFocused())
        val fields = if (focused.fetchSemanticsNodes().isNotEmpty()) focused else compose.onAllNodes(hasSetTextAction())
        val count = fields.fetchSemanticsNodes().size
        check(count > 0) { "no text field" }
        fields[count - 1].performTextInput(text)
    }

    /**
     * Lets [ms] pass, for the work in the background, the main thread's clock (its delayed work
     * runs) and the screen's clock alike, in small slices as time passes on a device.
     */
    private fun pause(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 50L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            compose.mainClock.advanceTimeBy(slice)
            left -= slice
        }
    }

    /** Presses the back key on the top window, as the device's back button does. */
    private fun back() {
        val top = rootViews().last()
        compose.runOnUiThread {
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
    }

    private fun rootViews(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.mapNotNull { global.getRootView(it) }.filter { it.isAttachedToWindow }
    }

    /** Each WebView's address that the app loaded, with the address of the page it reached (null: its client took the load). */
    private val loadedPages = mutableMapOf<WebView, Pair<String, String?>>()

    /**
     * The host's part for a WebView, which Robolectric does not load: the load of the address the
     * app gave it (once), then its page as the client or the stand-in serves it (address, type and text).
     */
    private fun printWebView(view: WebView) {
        val requested = shadowOf(view).lastLoadedUrl ?: return
        val client = shadowOf(view).webViewClient
        if (loadedPages[view]?.first != requested) loadedPages[view] = requested to load(view, client, requested)
        val url = loadedPages.getValue(view).second ?: return println("  [web page] $requested (taken by the app)")
        val page = serve(view, client, url)
        val text = page?.text.orEmpty().replace(Regex("<script.*?</script>|<[^>]*>", RegexOption.DOT_MATCHES_ALL), " ").trim().replace(Regex("\\s+"), " ")
        println("  [web page] $url (${page?.type ?: "not served"}) $text")
    }

    /**
     * A device WebView's load of [start]: a redirect's address is offered to the client first
     * (shouldOverrideUrlLoading), which may take it; else the page reached is reported started and
     * finished. Gives the page's address, or null when the client took it.
     */
    private fun load(view: WebView, client: WebViewClient?, start: String): String? {
        var url = start
        var taken = false
        compose.runOnUiThread { client?.onPageStarted(view, url, null) }
        while (true) {
            val location = serve(view, client, url)?.location ?: break
            url = url.toHttpUrl().resolve(location)?.toString() ?: location
            compose.runOnUiThread { taken = client?.shouldOverrideUrlLoading(view, pageRequest(url, redirect = true)) == true }
            if (taken) return null
        }
        compose.runOnUiThread { client?.onPageFinished(view, url) }
        return url
    }

    private class Page(val type: String?, val text: String, val location: String?)

    /** The page at [url] as the client serves it, else as the stand-in server answers it (no other host is reached). */
    private fun serve(view: WebView, client: WebViewClient?, url: String): Page? {
        client?.shouldInterceptRequest(view, pageRequest(url))?.let { response ->
            return Page(response.mimeType, response.data?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty(), null)
        }
        if (standIn == null || !url.startsWith(standIn!!)) return null
        return browser.newCall(Request.Builder().url(url).build()).execute().use {
            Page(it.body?.contentType()?.toString(), it.body?.string().orEmpty(), it.header("Location")?.takeIf { _ -> it.isRedirect })
        }
    }

    // A WebView follows redirects itself, asking its client about each.
    private val browser by lazy { OkHttpClient.Builder().followRedirects(false).build() }

    /** Prints every window's text and saves the screen, windows drawn bottom to top. */
    private fun show(step: Int, label: String) {
        val roots = rootViews()
        println("== ${"%02d".format(step)} $label")
        roots.forEachIndexed { index, root ->
            println("-- window $index (${root.javaClass.simpleName} ${root.width}x${root.height})")
            printView(root)
        }
        val screen = roots.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        compose.runOnUiThread {
            for (root in roots) {
                val params = root.layoutParams as? WindowManager.LayoutParams
                // The host places no window: a smaller one (a dialog) goes where its gravity puts
                // it, over a dimmed screen when it asks for that.
                if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                }
                val frame = Rect()
                Gravity.apply(params?.gravity ?: Gravity.NO_GRAVITY, root.width, root.height, Rect(0, 0, bitmap.width, bitmap.height), frame)
                canvas.save()
                canvas.translate(frame.left.toFloat(), frame.top.toFloat())
                root.draw(canvas)
                canvas.restore()
            }
        }
        val file = File(out, "%02d.png".format(step))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    private fun printView(view: View) {
        when {
            view is WebView -> printWebView(view)
            view is RootForTest -> {
                printNode(view.semanticsOwner.rootSemanticsNode, depth = 1)
                webViews(view as View).forEach(::printWebView)
            }
            view is TextView && view.isShown && view.text.isNotEmpty() ->
                println("  ${view.text}${if (view.isClickable) " [click]" else ""}")
            view is ViewGroup -> for (i in 0 until view.childCount) printView(view.getChildAt(i))
        }
    }

    private fun printNode(node: SemanticsNode, depth: Int) {
        val config = node.config
        val parts = buildList {
            config.getOrNull(SemanticsProperties.Text)?.let { texts -> addAll(texts.map { it.text }) }
            config.getOrNull(SemanticsProperties.EditableText)?.let { add("\"${it.text}\"") }
            config.getOrNull(SemanticsProperties.ContentDescription)?.let { add("(${it.joinToString()})") }
            config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let {
                add(if (it == ProgressBarRangeInfo.Indeterminate) "progress (running)" else "progress ${it.current}")
            }
        }
        val flags = buildList {
            if (SemanticsActions.OnClick in config) add("[click]")
            if (SemanticsActions.SetText in config) add("[edit]")
        }
        var childDepth = depth
        if (parts.isNotEmpty() || flags.isNotEmpty()) {
            println("  ".repeat(depth) + (parts + flags).joinToString(" "))
            childDepth = depth + 1
        }
        for (child in node.children) printNode(child, childDepth)
    }
}
