/*
 * Bundles access and refresh tokens, device serial, client id and expiry into one immutable value.
 */
package app.jalmetra.data

data class AmazonCredentials(
    val accessToken: String,
    val refreshToken: String,
    val deviceSerial: String,
    val clientId: String,
    val expiresAt: Long
)
