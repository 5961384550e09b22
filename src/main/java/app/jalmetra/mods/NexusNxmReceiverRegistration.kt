/*
 * Wraps an opaque token; unregister passes this handle to
 * NexusDownloadLinkInbox.unregisterReceiver.
 */
package app.jalmetra.mods

class NexusNxmReceiverRegistration(internal val token: Any) {
    fun unregister() {
        NexusDownloadLinkInbox.unregisterReceiver(this)
    }
}
