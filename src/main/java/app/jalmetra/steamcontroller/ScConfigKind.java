/*
 * The two config kinds, VDF and AUTHORED.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScConfigKind {
    VDF,
    AUTHORED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
