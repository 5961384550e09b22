/*
 * Fixed set of two plan levels, BASIC and PRO, with no other state.
 */
package app.jalmetra.optimize;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlanName {
    BASIC,
    PRO;

    private static final EnumEntries<PlanName> $ENTRIES = EnumEntriesKt.enumEntries(values());
}
