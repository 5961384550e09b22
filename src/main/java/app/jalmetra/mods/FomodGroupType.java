/*
 * How many options a FOMOD group allows selecting: exactly one, at most one, at least one, or any
 * number.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FomodGroupType {
    SELECT_EXACTLY_ONE,
    SELECT_AT_MOST_ONE,
    SELECT_AT_LEAST_ONE,
    SELECT_ANY;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
