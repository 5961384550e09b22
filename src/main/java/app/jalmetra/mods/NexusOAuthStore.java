/*
 * Storage for OAuth tokens and for a pending authorization transaction, each with its own read,
 * write and clear operations.
 */
package app.jalmetra.mods;

public interface NexusOAuthStore {
    void clearTokens();

    void clearTransaction();

    NexusStoredTokens readTokens();

    NexusAuthorizationTransaction readTransaction();

    void writeTokens(NexusStoredTokens nexusStoredTokens);

    void writeTransaction(NexusAuthorizationTransaction nexusAuthorizationTransaction);
}
