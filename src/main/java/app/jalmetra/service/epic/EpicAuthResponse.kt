/*
 * Immutable value grouping access and refresh tokens, account identity and expiry fields.
 */
package app.jalmetra.service.epic

data class EpicAuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val accountId: String,
    val displayName: String,
    val expiresAt: Long,
    private val expiresIn: Int,
)
