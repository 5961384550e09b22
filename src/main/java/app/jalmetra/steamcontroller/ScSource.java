/*
 * Controller inputs, each with a single-bit mask, a display label and a group name.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ScSource {
    /**
     * Every bit is a distinct power of two, from 1 up to 536870912, so masks can be ORed into one
     * int without clashing; TritonState.has tests them against its buttons word, so with buttons
     * 513 (A plus RIGHT_BUMPER) has(A.getBit()) is true and has(B.getBit()) is false.
     */
    A(1, "A", "Face"),
    B(2, "B", "Face"),
    X(4, "X", "Face"),
    Y(8, "Y", "Face"),
    LEFT_BUMPER(524288, "Left Bumper (L1)", "Bumpers"),
    RIGHT_BUMPER(512, "Right Bumper (R1)", "Bumpers"),
    LEFT_TRIGGER_CLICK(134217728, "Left Trigger (full pull)", "Bumpers"),
    RIGHT_TRIGGER_CLICK(8388608, "Right Trigger (full pull)", "Bumpers"),
    DPAD_UP(8192, "D-Pad Up", "D-Pad"),
    DPAD_DOWN(1024, "D-Pad Down", "D-Pad"),
    DPAD_LEFT(4096, "D-Pad Left", "D-Pad"),
    DPAD_RIGHT(2048, "D-Pad Right", "D-Pad"),
    LEFT_STICK_CLICK(32768, "Left Stick Click (L3)", "Sticks/Pads"),
    RIGHT_STICK_CLICK(32, "Right Stick Click (R3)", "Sticks/Pads"),
    LEFT_PAD_CLICK(67108864, "Left Pad Click", "Sticks/Pads"),
    RIGHT_PAD_CLICK(4194304, "Right Pad Click", "Sticks/Pads"),
    START(64, "Start", "Menu"),
    BACK(16384, "Back / Select", "Menu"),
    REAR_RIGHT_TOP(128, "Rear Paddle R4", "Rear Paddles"),
    REAR_RIGHT_BOTTOM(256, "Rear Paddle R5", "Rear Paddles"),
    REAR_LEFT_TOP(131072, "Rear Paddle L4", "Rear Paddles"),
    REAR_LEFT_BOTTOM(262144, "Rear Paddle L5", "Rear Paddles"),
    LEFT_GRIP(536870912, "Left Grip", "Grips"),
    RIGHT_GRIP(268435456, "Right Grip", "Grips");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int bit;
    private final String group;
    private final String label;

    /**
     * The order is bit, label, group, while getters return group and label separately; every
     * constant passes its label before its group.
     */
    ScSource(int bit, String label, String group) {
        this.bit = bit;
        this.label = label;
        this.group = group;
    }

    public final int getBit() {
        return this.bit;
    }

    public final String getGroup() {
        return this.group;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Constants keep declaration order, so each group's entries stay next to each other (Face,
     * Bumpers, D-Pad, Sticks/Pads, Menu, Rear Paddles, Grips).
     */
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
