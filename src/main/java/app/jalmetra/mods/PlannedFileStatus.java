/*
 * Planned outcome for a file: placed, intentionally ignored, unsupported, missing, or conflicted.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlannedFileStatus {
    PLACED,
    INTENTIONALLY_IGNORED,
    UNSUPPORTED,
    MISSING,
    CONFLICTED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
