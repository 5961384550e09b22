/*
 * Progress callback for a transfer that reports totals in files and bytes, the current phase and
 * byte increments.
 */
package app.jalmetra.service.ubisoft;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface UbisoftProgress {
    void total(long files, long bytes);

    void phase(Phase phase);

    void advance(long bytes);

    /**
     * The two phases a transfer reports, downloading and then assembling.
     */
    public enum Phase {
        DOWNLOADING,
        ASSEMBLING;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
