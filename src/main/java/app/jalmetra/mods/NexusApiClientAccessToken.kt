package app.jalmetra.mods

/**
 * Asks [NexusAuthManager] for a valid access token for [NexusApiClient].
 */
internal suspend fun resolveAccessToken(
    usingAccessToken: Boolean,
    apiKeyForAuth: String,
) = NexusAuthManager.getValidAccessToken(usingAccessToken, apiKeyForAuth)
