/*
 * Controller surfaces a menu can sit on, each with a display label.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScMenuLocation {
    LEFT_PAD("Left Pad"),
    RIGHT_PAD("Right Pad"),
    LEFT_STICK("Left Stick"),
    RIGHT_STICK("Right Stick");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Human-readable text such as "Left Pad", returned by getLabel.
     */
    private final String label;

    ScMenuLocation(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }
}
