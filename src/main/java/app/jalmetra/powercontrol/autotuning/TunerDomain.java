/*
 * Three tunable domains, each mapped to a short string key, such as perf for PERFORMANCE.
 */
package app.jalmetra.powercontrol.autotuning;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunerDomain {
    PRIME("prime"),
    PERFORMANCE("perf"),
    GPU("gpu");

    private static final EnumEntries<TunerDomain> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String key;

    TunerDomain(String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    /**
     * Returns the ordered list of all constants, built once from values() when the class loads.
     */
    public static EnumEntries<TunerDomain> getEntries() {
        return $ENTRIES;
    }
}
