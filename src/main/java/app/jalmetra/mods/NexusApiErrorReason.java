/*
 * Reasons a Nexus API call can fail, covering sign-in and permission problems, adult content
 * blocking, download authorization states, missing items, rate limits, and a catch-all OTHER.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NexusApiErrorReason {
    AUTHENTICATION,
    FORBIDDEN,
    ADULT_CONTENT_BLOCKED,
    DOWNLOAD_AUTHORIZATION_REQUIRED,
    DOWNLOAD_AUTHORIZATION_INVALID,
    DOWNLOAD_AUTHORIZATION_EXPIRED,
    NOT_FOUND,
    RATE_LIMITED,
    OTHER;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
