/*
 * Package-private enum naming which side, GPU or CPU, limits performance; each constant carries a
 * lowercase string key.
 */
package app.jalmetra.powercontrol.autotuning;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum Bottleneck {
    GPU("gpu"),
    CPU("cpu");

    private static final EnumEntries<Bottleneck> $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Lowercase text form returned by getKey().
     */
    private final String key;

    Bottleneck(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }
}
