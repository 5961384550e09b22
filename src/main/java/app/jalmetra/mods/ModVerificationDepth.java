/*
 * Scope of mod verification: check everything, or only content that changed.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ModVerificationDepth {
    FULL,
    CHANGED_CONTENT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
