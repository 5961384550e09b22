/*
 * The four choices a cloud sync can settle on for a save: do nothing, download, upload or report a
 * conflict.
 */
package app.jalmetra.service.ubisoft;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UbisoftCloudAction {
    NONE,
    DOWNLOAD,
    UPLOAD,
    CONFLICT;

    /**
     * Kotlin's EnumEntries list of the constants, in declaration order.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
