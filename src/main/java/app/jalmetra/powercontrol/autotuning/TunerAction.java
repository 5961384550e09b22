/*
 * Four moves a tuner step may choose: hold, raise, trim or undo.
 */
package app.jalmetra.powercontrol.autotuning;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunerAction {
    HOLD,
    RAISE,
    TRIM,
    UNDO;

    private static final EnumEntries<TunerAction> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
