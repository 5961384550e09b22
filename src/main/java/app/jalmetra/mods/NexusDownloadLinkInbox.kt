package app.jalmetra.mods

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.jalmetra.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** A file the user was sent to the website to get a download key for, and the game it is for. */
data class PendingNexusWebsiteDownload(val appId: String, val reference: NexusModReference, val requestedAt: Long)

/**
 * Where "download with manager" (nxm) links from the website arrive: a link that answers a
 * pending website download goes to that download; any other goes to the one open mods manager.
 */
object NexusDownloadLinkInbox {
    private val receivers = mutableListOf<Pair<NexusNxmReceiverRegistration, String>>()
    private val pending = mutableListOf<PendingNexusWebsiteDownload>()
    private val seenKeys = mutableSetOf<String>()

    private val _authorizedDownloads = MutableSharedFlow<AuthorizedNexusWebsiteDownload>(extraBufferCapacity = 8)
    internal val authorizedDownloads: SharedFlow<AuthorizedNexusWebsiteDownload> = _authorizedDownloads

    private val _browserFirstDownloads = MutableSharedFlow<BrowserFirstNexusWebsiteDownload>(extraBufferCapacity = 8)
    val browserFirstDownloads: SharedFlow<BrowserFirstNexusWebsiteDownload> = _browserFirstDownloads

    /** An open mods manager of [appId] takes the links that answer nothing pending. */
    @Synchronized
    fun registerReceiver(appId: String): NexusNxmReceiverRegistration =
        NexusNxmReceiverRegistration(Any()).also { receivers += it to appId }

    @Synchronized
    fun unregisterReceiver(registration: NexusNxmReceiverRegistration) {
        receivers.removeAll { it.first === registration }
    }

    @Synchronized
    fun expect(download: PendingNexusWebsiteDownload) {
        pending.removeAll { same(it.reference, download.reference) }
        pending += download
    }

    /** `nxm://<game>/mods/<mod>/files/<file>?key=…&expires=…&user_id=…`, or null. */
    fun parse(uri: Uri): NexusModReference? {
        if (uri.scheme != "nxm") return null
        val segments = uri.pathSegments
        if (segments.size < 4 || segments[0] != "mods" || segments[2] != "files") return null
        val key = uri.getQueryParameter("key")
        val expires = uri.getQueryParameter("expires")?.toLongOrNull()
        return NexusModReference(
            gameDomain = uri.host ?: return null,
            modId = segments[1].toLongOrNull() ?: return null,
            fileId = segments[3].toLongOrNull() ?: return null,
            downloadAuthorization = if (key != null && expires != null) {
                NexusDownloadAuthorization(key, expires, uri.getQueryParameter("user_id")?.toLongOrNull())
            } else {
                null
            },
        )
    }

    @Synchronized
    fun submit(uri: Uri, now: Long = System.currentTimeMillis()): NexusNxmSubmission {
        val reference = parse(uri) ?: return NexusNxmSubmission.Malformed
        val authorization = reference.downloadAuthorization
        if (authorization != null && authorization.expires * 1000 < now) return NexusNxmSubmission.Expired
        if (authorization != null && !seenKeys.add(authorization.key)) return NexusNxmSubmission.Replayed
        pending.firstOrNull { same(it.reference, reference) }?.let { expected ->
            pending.remove(expected)
            return if (_authorizedDownloads.tryEmit(AuthorizedNexusWebsiteDownload(expected, reference))) {
                NexusNxmSubmission.Expected(expected.appId, reference)
            } else {
                NexusNxmSubmission.DeliveryFailed
            }
        }
        val targets = receivers.map { it.second }.distinct()
        return when {
            targets.isEmpty() -> NexusNxmSubmission.NoActiveTarget
            targets.size > 1 -> NexusNxmSubmission.AmbiguousTarget
            _browserFirstDownloads.tryEmit(BrowserFirstNexusWebsiteDownload(targets.single(), reference)) -> NexusNxmSubmission.BrowserFirst(reference)
            else -> NexusNxmSubmission.DeliveryFailed
        }
    }

    private fun same(a: NexusModReference, b: NexusModReference) =
        a.gameDomain.equals(b.gameDomain, ignoreCase = true) && a.modId == b.modId && a.fileId == b.fileId
}

/**
 * Receives the links the website opens in the app: Nexus "download with manager" links and the
 * answer to an account sign-in. It hands them on and closes.
 */
class NexusNxmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        when {
            uri == null -> Unit
            NexusAuthManager.isAuthorizationCallback(uri) -> {
                val context = applicationContext
                scope.launch { NexusAuthManager.completeAuthorization(context, uri) }
            }
            else -> {
                val message = when (NexusDownloadLinkInbox.submit(uri)) {
                    is NexusNxmSubmission.BrowserFirst, is NexusNxmSubmission.Expected -> R.string.nexus_link_received
                    NexusNxmSubmission.NoActiveTarget, NexusNxmSubmission.AmbiguousTarget -> R.string.nexus_link_open_mods_manager
                    NexusNxmSubmission.Expired -> R.string.nexus_link_expired
                    else -> R.string.nexus_link_invalid
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
        finish()
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
