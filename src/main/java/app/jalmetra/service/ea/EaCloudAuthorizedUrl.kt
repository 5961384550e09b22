/*
 * Pairs a URL with the request headers to send with it, exposing both through getters and giving
 * value equality over both fields.
 */
package app.jalmetra.service.ea

class EaCloudAuthorizedUrl(
    private val url: String,
    private val headers: List<Pair<String, String>>,
) {
    fun getUrl(): String = url

    fun getHeaders(): List<Pair<String, String>> = headers

    // Only header names are printed so header values (credentials) stay out of logs.
    override fun toString(): String = "EaCloudAuthorizedUrl(headers=${headers.map { it.first }})"

    /**
     * Header order counts here, since the list is compared element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EaCloudAuthorizedUrl) return false
        if (url != other.url) return false
        if (headers != other.headers) return false
        return true
    }

    override fun hashCode(): Int = url.hashCode() * 31 + headers.hashCode()
}
