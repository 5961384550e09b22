/*
 * Navigation keys sent to the UI: directions, select, back, tab moves, help, close, zoom and alt.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScNavKey {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    SELECT,
    BACK,
    TAB_PREV,
    TAB_NEXT,
    HELP,
    CLOSE,
    ZOOM_IN,
    ZOOM_OUT,
    ALT;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
