/*
 * Gyro acceleration presets, each carrying a float gain factor.
 */
package app.jalmetra.steamcontroller;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum GyroAccel {
    /**
     * Declaration order is not gain order: sorted by gain it is OFF 0, RELAXED 0.5, LINEAR 1,
     * AGGRESSIVE 2.
     */
    OFF(0.0f),
    LINEAR(1.0f),
    RELAXED(0.5f),
    AGGRESSIVE(2.0f);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final float gain;

    GyroAccel(float gain) {
        this.gain = gain;
    }

    public final float getGain() {
        return this.gain;
    }
}
