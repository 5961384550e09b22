/*
 * Remedies a mod health check can point to, such as reapplying missing files, rebuilding a profile
 * or restoring the previous state.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ModHealthAction {
    REAPPLY_MISSING,
    RECONFIGURE,
    REVIEW_PLACEMENT,
    REBUILD_PROFILE,
    ADOPT_OWNERSHIP,
    RESTORE_PREVIOUS;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
