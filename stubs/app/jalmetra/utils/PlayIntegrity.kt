// Stands in for Google Play Integrity (the integrity verdicts of Google's Play services), which
// cannot be had here: no token is ever given, so requests go without the X-Integrity-Token header,
// as their callers allow.
package app.jalmetra.utils

/** Integrity tokens for the app's uploads, and the digest of the certificate the app is signed with. */
object PlayIntegrity {
    /** SHA-256 of the installed app's signing certificate; null here, where no signed install exists. */
    val signingCertSha256: String? = null

    /** A token bound to [requestBytes]; null here. */
    @Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
    suspend fun requestToken(requestBytes: ByteArray): String? = null
}
