/*
 * How a gyro gate acts on the gyro: enable it, suppress it or toggle it.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GyroActivation {
    ENABLE,
    SUPPRESS,
    TOGGLE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
