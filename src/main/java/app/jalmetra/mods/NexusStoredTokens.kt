/*
 * Holds access and refresh tokens, access expiry in epoch seconds and an optional account;
 * toString masks both tokens.
 */
package app.jalmetra.mods

internal data class NexusStoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochSeconds: Long,
    val account: NexusOAuthAccount?,
) {
    override fun toString(): String =
        "NexusStoredTokens(accessToken=[REDACTED], refreshToken=[REDACTED], expiresAt=$accessTokenExpiresAtEpochSeconds, account=$account)"
}
