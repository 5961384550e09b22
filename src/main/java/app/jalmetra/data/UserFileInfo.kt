package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * One cloud-save file of a Steam app as the change list records it: the root it is relative to,
 * its folder and name under that root, its time stamp and its SHA-1 (hex).
 */
@Serializable
data class UserFileInfo(
    val root: String,
    val path: String,
    val filename: String,
    val timestamp: Long,
    val sha: String,
)
