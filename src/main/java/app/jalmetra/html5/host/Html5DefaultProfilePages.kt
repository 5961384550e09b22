package app.jalmetra.html5.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage

import app.jalmetra.html5.asar.AppSignInHosts
import app.jalmetra.html5.asar.ProtocolServedPage
import app.jalmetra.html5.savesync.Html5PendingLsPurge
import app.jalmetra.html5.shim.ElectronMainBridge
import app.jalmetra.utils.ContainerUtils

import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import timber.log.Timber

/**
 * The hosts every default-profile (bare `file://`) serve used, recorded per container so [clear]
 * can wipe the same origins from the shared Chrome cookie jar and storage. [record] is called on
 * every default serve and also installs [PageHostWorkers], which blocks service worker requests
 * to the recorded hosts.
 */
internal object Html5DefaultProfilePages {
    /** Hosts of every default-profile serve, for [PageHostWorkers]. */
    private val serviceWorkerHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Set only after the client installs successfully, so a failed install is retried on the next
     * record.
     */
    @Volatile
    private var serviceWorkerGuardSet = false

    /**
     * Lowercased before deduplicating, so "Game.example" and "game.example" become one host.
     * Sign-in hosts are dropped, so clear never expires their cookies or storage.
     */
    fun hostsOf(page: ProtocolServedPage): Set<String> =
        (page.aliasHosts + page.host)
            .map { it.lowercase(Locale.ROOT) }
            .toSet()
            .filterNot { AppSignInHosts.covers(it) }
            .toSet()

    fun originOf(host: String) = "https://$host"

    fun record(context: Context, containerId: String, page: ProtocolServedPage) {
        val hosts = hostsOf(page)
        PageRecords.put(recordFile(context), containerId, hosts)
        // This set only grows. A cleared container's hosts stay blocked for service workers for
        // the rest of the process.
        serviceWorkerHosts += hosts
        if (!serviceWorkerGuardSet) {
            runCatching { ServiceWorkerController.getInstance().setServiceWorkerClient(PageHostWorkers) }
                .onSuccess { serviceWorkerGuardSet = true }
                .onFailure { Timber.tag("Html5DefaultProfilePages").w(it, "service worker guard not set") }
        }
    }

    fun clear(context: Context, containerId: String, sharedProfile: Boolean) {
        val appContext = context.applicationContext
        val file = recordFile(appContext)
        val recorded = PageRecords.read(file)
        // A container that never had a default serve has nothing to wipe.
        if (containerId !in recorded) return
        val hosts = if (sharedProfile) {
            // Other containers count only while still installed. The container's own entry is
            // excluded.
            PageRecords.ownHosts(recorded, containerId) { it != containerId && ContainerUtils.hasContainer(appContext, it) }
        } else {
            recorded.getValue(containerId)
        }
        // With nothing to wipe, the record is dropped and no purge is queued. Otherwise the record
        // stays until forgetPurged removes it.
        if (hosts.isEmpty()) {
            PageRecords.remove(file, containerId)
            return
        }
        // Cookie and storage clearing is posted to the main looper, so it runs after clear
        // returns. The file deletion and purge below run at once on the caller's thread.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val cm = CookieManager.getInstance()
                val jar = ElectronMainBridge.SignInGuardJar(ElectronMainBridge.ProfileJar(cm))
                val removed = hosts.sumOf { ElectronMainBridge.expireAll(jar, it) }
                // Writes the expirations to disk.
                jar.flush()
                hosts.forEach { WebStorage.getInstance().deleteOrigin(originOf(it)) }
                Timber.tag("Html5DefaultProfilePages").i("cleared %s for %s: %d cookie(s)", hosts, containerId, removed)
            }.onFailure { Timber.tag("Html5DefaultProfilePages").w(it, "default-profile clear failed for %s", containerId) }
        }
        // Delete the origins' on-disk storage files.
        for (host in hosts) ContainerUtils.deleteOriginFiles(appContext, originOf(host))
        // Queue a localStorage purge for this container.
        Html5PendingLsPurge.enqueue(appContext, containerId)
    }

    /**
     * The origins of [containerId]'s own recorded hosts; [isInstalled] tells which other
     * containers still count when deciding ownership.
     */
    fun originsToPurge(
        context: Context,
        containerId: String,
        isInstalled: (String) -> Boolean,
    ): List<String> {
        val file = recordFile(context)
        val recorded = PageRecords.read(file)
        val own = PageRecords.ownHosts(recorded, containerId) { it != containerId && isInstalled(it) }
        return own.map { host -> originOf(host) }
    }

    /**
     * Drops the records of containers that are neither installed nor awaiting a pending purge.
     */
    fun forgetPurged(context: Context, isPending: (String) -> Boolean, isInstalled: (String) -> Boolean) {
        val file = recordFile(context)
        for (id in PageRecords.read(file).keys) {
            if (!isInstalled(id) && !isPending(id)) PageRecords.remove(file, id)
        }
    }

    private fun recordFile(context: Context): File =
        File(context.filesDir, "html5/default-profile-pages")

    /** Blocks service worker requests to the recorded page hosts. */
    private object PageHostWorkers : ServiceWorkerClient() {
        override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse? {
            // Lowercased to match the stored hosts. A request with no host always passes through,
            // and returning null lets it load normally.
            val host = request.url.host?.lowercase(Locale.ROOT)
            return if (host != null && host in serviceWorkerHosts) Html5PageProfiles.forbidden() else null
        }
    }
}
