/*
 * The kinds of output a binding can produce, from none or inherited to keys, gamepad and mouse
 * input, set and layer changes, and UI actions.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OutputKind {
    NONE,
    INHERIT,
    KEY,
    GAMEPAD_BUTTON,
    GAMEPAD_DPAD,
    MOUSE_BUTTON,
    SWITCH_ACTION_SET,
    MOUSE_NUDGE,
    LAYER_OP,
    SHOW_KEYBOARD,
    OPEN_QUICK_MENU;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
