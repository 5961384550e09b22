/*
 * Two save sync modes: cloud sync enabled, or saves kept only locally.
 */
package app.jalmetra.html5.savesync;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SyncMode {
    CLOUD_ENABLED,
    LOCAL_ONLY;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
