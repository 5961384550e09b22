/*
 * Whether a menu acts on commit or while held.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MenuActivation {
    COMMIT,
    HOLD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
