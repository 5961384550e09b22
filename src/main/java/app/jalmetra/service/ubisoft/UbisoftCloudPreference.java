/*
 * The side the user prefers for cloud saves: no preference, the local copy or the remote copy.
 */
package app.jalmetra.service.ubisoft;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UbisoftCloudPreference {
    NONE,
    LOCAL,
    REMOTE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
