/*
 * Identifies a mod on a game domain, optionally one file and its download authorization.
 */
package app.jalmetra.mods

data class NexusModReference(
    val gameDomain: String,
    val modId: Long,
    val fileId: Long? = null,
    val downloadAuthorization: NexusDownloadAuthorization? = null,
)
