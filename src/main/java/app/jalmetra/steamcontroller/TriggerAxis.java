/*
 * The gamepad trigger an input feeds: none, L2 or R2.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TriggerAxis {
    NONE,
    GAMEPAD_L2,
    GAMEPAD_R2;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
