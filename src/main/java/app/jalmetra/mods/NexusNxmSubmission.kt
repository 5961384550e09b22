/*
 * Closed set of link-submission results, so a when over it must cover every case. BrowserFirst and
 * Expected carry the parsed NexusModReference, and Expected also ties it to an app id. The six
 * data objects carry no payload.
 */
package app.jalmetra.mods

sealed interface NexusNxmSubmission {
    data class BrowserFirst(
        val reference: NexusModReference,
    ) : NexusNxmSubmission

    data class Expected(
        val appId: String,
        val reference: NexusModReference,
    ) : NexusNxmSubmission

    data object Replayed : NexusNxmSubmission
    data object DeliveryFailed : NexusNxmSubmission
    data object AmbiguousTarget : NexusNxmSubmission
    data object NoActiveTarget : NexusNxmSubmission
    data object Expired : NexusNxmSubmission
    data object Malformed : NexusNxmSubmission
}
