/*
 * Failures in Nexus sign-in handling: failed sign-in, expired session, a pending refresh retry, or
 * failure to store credentials.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NexusAuthError {
    SIGN_IN_FAILED,
    SESSION_EXPIRED,
    REFRESH_RETRY_PENDING,
    CREDENTIAL_STORAGE_FAILED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
