package app.jalmetra.html5.host

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Collections

import timber.log.Timber

/**
 * One WebView profile per page, by way of `androidx.webkit`'s `ProfileStore`. Cookies, `localStorage`
 * and cache are per-profile, so games can't see each other's storage and clearing one is one call.
 *
 * A delete that can't run now is queued on disk instead and run later by [deletePending]. All of it
 * degrades to a logged miss: if multi-profile is unsupported we just use the default profile.
 */
object Html5PageProfiles {
    private const val TAG = "Html5PageProfiles"

    /** Names of the page profiles attached in this process. */
    private val attachedHere: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    /**
     * The same container always maps to the same profile name, so its storage persists across
     * attaches.
     */
    fun nameFor(containerId: String): String = "html5-${WebViewOrigin.safeIdFor(containerId)}"

    /** Whether this device's WebView can host several profiles - the whole feature rides on it. */
    fun isSupported(): Boolean = try {
        // Any failure of the check counts as unsupported, so callers fall back to the default
        // profile.
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    } catch (t: Throwable) {
        false
    }

    /**
     * Point [webView] at its own profile, creating the profile on first use. Returns null -
     * default profile - when the feature is unsupported or [WebViewCompat.setProfile] fails.
     */
    fun attach(context: Context, webView: WebView, containerId: String): Profile? {
        if (!isSupported()) return null
        val name = nameFor(containerId)
        // Dropped before setProfile, because once the profile is loaded here deleteProfile refuses
        // it. Otherwise a later deletePending would wipe the storage of the page now using it.
        if (name in pending(context)) {
            // A profile still queued for deletion is dropped before it is used again.
            drop(context, name)
        }
        // Recorded before setProfile, so a failed attach still counts as attached here when remove
        // decides how to drop it.
        attachedHere += name
        val profile = runCatching {
            WebViewCompat.setProfile(webView, name)
            ProfileStore.getInstance().getOrCreateProfile(name).also { profile ->
                // Service worker requests of these profiles are all refused.
                profile.serviceWorkerController.setServiceWorkerClient(NoServiceWorkers)
            }
        }.onFailure { t ->
            Timber.tag(TAG).e(t, "profile %s could not be set", name)
        }.getOrNull()
        profile?.let { Timber.tag(TAG).i("page runs in its own WebView profile %s", it.name) }
        return profile
    }

    /** Answers every service worker request with a 403. */
    private object NoServiceWorkers : ServiceWorkerClient() {
        override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse = forbidden()
    }

    internal fun forbidden(): WebResourceResponse = WebResourceResponse(
        "text/plain",
        "utf-8",
        403,
        "Forbidden",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    /**
     * Remove a page's profile - its cookies, storage and cache. Depending on whether it was attached
     * here and a WebView is loaded in this process, it is either deleted on the main looper or only
     * queued for a later [deletePending].
     */
    fun remove(context: Context, containerId: String) {
        val appContext = context.applicationContext
        val name = nameFor(containerId)
        when (dropFor(name in attachedHere, Html5Runtime.webViewLoadedInProcess(appContext))) {
            ProfileDrop.QueueOnly -> ProfileQueue.add(queueFile(appContext), name)
            ProfileDrop.Now -> {
                // Posted to the main looper so this call returns before the delete runs.
                Handler(Looper.getMainLooper()).post { drop(appContext, name) }
            }
        }
    }

    /** Delete the queued profiles. */
    fun deletePending(context: Context) {
        val appContext = context.applicationContext
        // The queue is read on the calling thread; the posted drops work from this snapshot.
        val names = pending(context.applicationContext)
        if (names.isEmpty()) return
        Handler(Looper.getMainLooper()).post { names.forEach { drop(appContext, it) } }
    }

    private fun drop(context: Context, name: String) {
        // Without multi-profile support the queue is left as it is.
        if (!isSupported()) return
        runCatching {
            val store = ProfileStore.getInstance()
            if (name in store.allProfileNames) {
                // A profile that is still loaded refuses to delete with IllegalStateException;
                // it is then cleared in place instead.
                val deleted = try {
                    // A false return is handled like the refusal: the profile is cleared in place.
                    store.deleteProfile(name)
                } catch (_: IllegalStateException) {
                    false
                }
                if (deleted) {
                    Timber.tag(TAG).i("deleted WebView profile %s", name)
                } else {
                    store.getProfile(name)?.let(::clear)
                    Timber.tag(TAG).i("WebView profile %s is loaded; cleared it in place", name)
                }
            }
            // Reached only when nothing above threw, so a failed delete leaves the name queued for
            // the next deletePending. A name missing from the store is also unqueued.
            ProfileQueue.remove(queueFile(context), name)
        }.onFailure { t -> Timber.tag(TAG).w(t, "WebView profile %s delete failed", name) }
    }

    /** Empty a profile that could not be deleted: its storage, cookies and geolocation permissions. */
    private fun clear(profile: Profile) {
        profile.webStorage.deleteAllData()
        // Flushed only after removal completes, so the emptied cookie store is persisted.
        profile.cookieManager.removeAllCookies { profile.cookieManager.flush() }
        profile.geolocationPermissions.clearAll()
    }

    private fun pending(context: Context): Set<String> = ProfileQueue.read(queueFile(context))

    /**
     * Kept under filesDir so queued deletes survive a process restart.
     */
    private fun queueFile(context: Context): File = File(context.filesDir, "html5/profile-pending-delete")
}
