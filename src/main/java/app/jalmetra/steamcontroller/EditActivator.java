/*
 * The ways an edited binding can fire: regular, double press, long press, turbo or release.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditActivator {
    REGULAR,
    DOUBLE_PRESS,
    LONG_PRESS,
    TURBO,
    RELEASE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Exposes the constants in declaration order, for example to list the choices.
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
