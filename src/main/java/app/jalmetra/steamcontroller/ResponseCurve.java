/*
 * Maps an input magnitude through one of five fixed curves; at 0.5, LINEAR gives 0.5, AGGRESSIVE
 * 0.25, RELAXED about 0.707 and WIDE 0.125.
 */
package app.jalmetra.steamcontroller;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ResponseCurve {
    LINEAR,
    AGGRESSIVE,
    RELAXED,
    WIDE,
    EXTRA_WIDE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * On every curve 0 maps to 0 and 1 maps to 1; a negative mag keeps its sign on LINEAR and
     * WIDE, turns positive on the squares, and gives NaN on RELAXED.
     */
    public final float apply(float mag) {
        switch (this) {
            case LINEAR:
                return mag;
            case AGGRESSIVE:
                return mag * mag;
            case RELAXED:
                return (float) Math.sqrt(mag);
            case WIDE:
                return mag * mag * mag;
            case EXTRA_WIDE:
                // This is a power curve, so a full input of 1.0 gives 1.0.
                return mag * mag;
            // Not reached while all five constants have a case; a new constant without a case
            // makes apply throw here.
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
