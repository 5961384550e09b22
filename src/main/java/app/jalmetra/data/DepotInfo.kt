package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * One depot of a Steam app as its product info lists it: the DLC app it belongs to (0 for the
 * base game), the app it is shared from with `sharedinstall`, the operating systems it is for
 * ("" for all) and its manifest per branch.
 */
@Serializable
data class DepotInfo(
    val depotId: Int,
    val dlcAppId: Int = 0,
    val depotFromApp: Int = 0,
    val sharedInstall: Boolean = false,
    val osList: String = "",
    val manifests: Map<String, ManifestInfo> = emptyMap(),
)

/** A depot's manifest on one branch: its id ([gid]) and the depot's size on disk and to download. */
@Serializable
data class ManifestInfo(
    val name: String,
    val gid: Long,
    val size: Long = 0,
    val download: Long = 0,
)
