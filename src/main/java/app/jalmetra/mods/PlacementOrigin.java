/*
 * Source a file placement came from: a manual recipe, a game rule, a legacy preset, or a FOMOD
 * required, optional or conditional step.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlacementOrigin {
    MANUAL_RECIPE,
    GAME_RULE,
    LEGACY_PRESET,
    FOMOD_REQUIRED,
    FOMOD_OPTION,
    FOMOD_CONDITIONAL;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
