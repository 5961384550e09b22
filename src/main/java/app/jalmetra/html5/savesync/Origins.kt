/*
 * Pairs a web view origin and a PC origin, each given as a URL and filename.
 */
package app.jalmetra.html5.savesync

data class Origins(
    val webViewOriginUrl: String,
    val webViewOriginFilename: String,
    val pcOriginUrl: String,
    val pcOriginFilename: String,
)
