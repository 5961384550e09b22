/*
 * Conditions that can gate the gyro: always on, a grip or either grip, a pad or stick touch, any
 * or all touches, a rear paddle, a bumper, a face button or a stick click.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GyroGate {
    ALWAYS,
    LEFT_GRIP,
    RIGHT_GRIP,
    EITHER_GRIP,
    LEFT_PAD_TOUCH,
    RIGHT_PAD_TOUCH,
    LEFT_STICK_TOUCH,
    RIGHT_STICK_TOUCH,
    ANY_TOUCH,
    ALL_TOUCH,
    L4,
    L5,
    R4,
    R5,
    LEFT_BUMPER,
    RIGHT_BUMPER,
    A,
    B,
    X,
    Y,
    L3,
    R3;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
