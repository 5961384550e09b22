/*
 * Fetches the download links for one mod file, on the IO dispatcher. When a download authorization
 * is given, its key and expiry are added to the URL as query parameters. The request is sent with
 * authentication, and any NexusApiException is rethrown in remapped form. The JSON array reply is
 * then turned into links.
 */
package app.jalmetra.mods

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray

/**
 * Fetches the download links of a mod file. Nexus API errors from the request are
 * mapped through [asDownloadLinkError].
 */
suspend fun NexusApiClient.getDownloadLinks(
    gameDomain: String,
    modId: Long,
    fileId: Long,
    downloadAuthorization: NexusDownloadAuthorization? = null,
    isPremiumAccount: Boolean? = null,
): List<NexusDownloadLink> = withContext(Dispatchers.IO) {
    val path = "/games/$gameDomain/mods/$modId/files/$fileId/download_link.json"
    // Trimming trailing slashes keeps the join to a single slash when the base URL ends in "/".
    val baseUrl = this@getDownloadLinks.baseUrl.trimEnd('/') + path
    val requestUrl = baseUrl.toHttpUrlOrNull()?.newBuilder()?.apply {
        downloadAuthorization?.let {
            addQueryParameter("key", it.key)
            addQueryParameter("expires", it.expires.toString())
        }
    }?.build()?.toString() ?: throw NexusApiException("Invalid Nexus download-link URL")
    val body = try {
        execute(
            authenticatedRequest(requestUrl).build(),
            endpoint = path,
        )
    } catch (ex: NexusApiException) {
        // The remapping is told whether a key was sent and what the premium status is, which may
        // be unknown (null).
        throw ex.asDownloadLinkError(
            nxmHasDownloadKey = downloadAuthorization != null,
            isPremiumAccount = isPremiumAccount,
        )
    }

    val linksJson = JSONArray(body)
    buildList {
        for (index in 0 until linksJson.length()) {
            // Entries that are not JSON objects are skipped.
            val item = linksJson.optJSONObject(index) ?: continue
            // Either "URI" or lowercase "uri" is accepted. Entries with neither are dropped, and a
            // missing name defaults to "download".
            val uri = item.optString("URI").ifBlank { item.optString("uri") }
            if (uri.isBlank()) continue
            add(
                NexusDownloadLink(
                    name = item.optString("name", "download"),
                    uri = uri,
                ),
            )
        }
    }
}
